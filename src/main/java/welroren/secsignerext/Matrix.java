package welroren.secsignerext;

import java.awt.geom.AffineTransform;

/**
 * A square matrix for PDF transformations in row-vector form: [a b 0; c d 0; e f 1], so points
 * are transformed as p * M and M1 * M2 applies M1 first.
 */
public class Matrix {

    public final double[][] values;

    public Matrix(double[][] values) {
        this.values = values;
    }

    public static Matrix identity(int size) {
        double[][] v = new double[size][size];
        for (int i = 0; i < size; i++)
            v[i][i] = 1;
        return new Matrix(v);
    }

    /**
     * @return the 3x3 matrix of the six PDF matrix values a b c d e f
     */
    public static Matrix fromValues(double... m) {
        return new Matrix(new double[][] {{m[0], m[1], 0}, {m[2], m[3], 0}, {m[4], m[5], 1}});
    }

    public static Matrix fromValues(float[] m) {
        return fromValues(m[0], m[1], m[2], m[3], m[4], m[5]);
    }

    public static Matrix multiply(Matrix a, Matrix b) {
        int n = a.values.length;
        int m = b.values[0].length;
        double[][] r = new double[n][m];
        for (int i = 0; i < n; i++)
            for (int j = 0; j < m; j++)
                for (int k = 0; k < b.values.length; k++)
                    r[i][j] += a.values[i][k] * b.values[k][j];
        return new Matrix(r);
    }

    /**
     * @return the product of the matrices in order
     */
    public static Matrix multiplyAll(Matrix[] matrices) {
        Matrix r = matrices[0];
        for (int i = 1; i < matrices.length; i++)
            r = multiply(r, matrices[i]);
        return r;
    }

    public Matrix copy() {
        double[][] v = new double[values.length][];
        for (int i = 0; i < v.length; i++)
            v[i] = values[i].clone();
        return new Matrix(v);
    }

    public AffineTransform toAffineTransform() {
        return new AffineTransform(values[0][0], values[0][1], values[1][0], values[1][1], values[2][0], values[2][1]);
    }
}
