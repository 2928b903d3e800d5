/*
 * Maps one input value to output values: evaluate clamps the first input to the domain, then
 * either interpolates between C0 and C1 with an exponent (type 2) or picks the nearest entry of a
 * packed sample table (type 0). The setters store the given arrays without copying and evaluate
 * reads them on every call, so setup must come before evaluation. Any other type, or type 0
 * without sample data, returns the input array object itself.
 */
package welroren.secsignerext;

/**
 * A PDF function of one input: sampled (type 0, read at the nearest sample) or exponential
 * interpolation (type 2). Other types give their input back unchanged.
 */
public class PdfFunction {

    private final int functionType;
    private float[] c0, c1, domain, encode, decode, range;
    private int[] size;
    private byte[] samples, data;
    private int bitsPerSample = 8;
    private double exponent = 1;

    public PdfFunction(int functionType) {
        this.functionType = functionType;
    }

    public float[] evaluate(float[] input) {
        float x = input.length > 0 ? input[0] : 0;
        if (domain != null) {
            x = Math.max(domain[0], Math.min(domain[1], x));
        }
        if (functionType == 2) {
            // A missing C0 or C1 defaults to 0 or 1, so with exponent 2 and x = 0.5 the single
            // output is 0 + 0.25 × (1 − 0) = 0.25; C0 sets how many outputs there are.
            float[] low = c0 != null ? c0 : new float[] {0}, high = c1 != null ? c1 : new float[] {1};
            float[] out = new float[low.length];
            for (int i = 0; i < out.length; i++) {
                out[i] = (float) (low[i] + Math.pow(x, exponent) * (high[i] - low[i]));
            }
            return out;
        }
        if (functionType == 0 && samples != null) {
            float[] outRange = decode != null ? decode : range != null ? range : new float[] {0, 1};
            int outputs = outRange.length / 2;
            // Without Size the sample count comes from the bit length: 6 bytes at 8 bits with 3
            // outputs give 48 / 8 / 3 = 2 samples.
            int count = size != null ? size[0] : samples.length * 8 / bitsPerSample / outputs;
            float d0 = domain != null ? domain[0] : 0, d1 = domain != null ? domain[1] : 1;
            float e0 = encode != null ? encode[0] : 0, e1 = encode != null ? encode[1] : count - 1;
            // Encode maps the clamped x onto a sample index, which is rounded and kept in [0,
            // count − 1]; with domain [0, 1] and 2 samples, x = 0.6 gives 0.6, rounded to index 1.
            int index = Math.round(Math.max(0, Math.min(count - 1, e0 + (x - d0) * (e1 - e0) / (d1 - d0))));
            float max = (1L << bitsPerSample) - 1;
            float[] out = new float[outputs];
            for (int o = 0; o < outputs; o++) {
                // Samples are packed most significant bit first, and output o starts at bit (index
                // × outputs + o) × bitsPerSample; bits past the end of the data read as 0.
                long bit = (long) (index * outputs + o) * bitsPerSample, v = 0;
                for (int b = 0; b < bitsPerSample; b++, bit++) {
                    v = (v << 1) | (bit / 8 < samples.length ? (samples[(int) (bit / 8)] >> (7 - bit % 8)) & 1 : 0);
                }
                // The raw value scales linearly into its output pair, so at 8 bits a value of 255
                // gives the upper bound and 0 gives the lower bound.
                out[o] = outRange[2 * o] + v * (outRange[2 * o + 1] - outRange[2 * o]) / max;
            }
            return out;
        }
        return input;
    }

    public void setC0(float[] c0) { this.c0 = c0; }
    public void setC1(float[] c1) { this.c1 = c1; }
    public void setDomain(float[] domain) { this.domain = domain; }
    public void setEncode(float[] encode) { this.encode = encode; }
    public void setDecode(float[] decode) { this.decode = decode; }
    public void setRange(float[] range) { this.range = range; }
    public void setSize(int[] size) { this.size = size; }
    public void setExponent(double exponent) { this.exponent = exponent; }

    /** @param data the function's stream (the program of a type 4 function) */
    public void setData(byte[] data) { this.data = data; }

    public void setSampleData(byte[] samples, int bitsPerSample) {
        this.samples = samples;
        this.bitsPerSample = bitsPerSample;
    }
}
