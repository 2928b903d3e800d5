package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;

/**
 * PDF real type (float)
 */
 public class PdfReal extends PdfNumber {
    /**
     * Shared instances: setObjectRef on one changes it for every holder, so take copy() first.
     */
    public static final PdfReal ZERO = new PdfReal(0f);
    public static final PdfReal ONE = new PdfReal(1f);

    /** Value represented */
     private float value;

    /**
     * Creates a real pdf object with a float value
     * @param value given value
     */
     public PdfReal(float value) {
        this.value = value;
    }

    /**
     * Creates a real pdf object with a double value
     * @param value given value
     */
     public PdfReal(double value) {
        // Narrowed to float, so 0.1 is kept as about 0.10000000149 and doubleValue() returns that.
        this.value = (float)value;
    }

    @Override
     public int intValue() {
        return (int)value;
    }

    @Override
     public double doubleValue() {
        return value;
    }


    /**
     * Returns the value of the object as a string using the correct number of digits.
     * Does not use exponential notation, since exponential notation would be invalid
     * for a pdf file.
     */
    @Override
     public String toString() {
    	// Float.toString uses E notation below 0.001 and from 10^7 up. So 1.0E-4 becomes "0.0001"
    	// and 1.0E7 becomes "10000000".
    	String str = Float.toString(this.value);
    	if(str.indexOf('E') < 0)
    		return str;
    	BigDecimal bd = new BigDecimal(str);
    	return bd.stripTrailingZeros().toPlainString();
    }

    @Override
     public boolean equals(Object o) {
        if(!(o instanceof PdfReal)) return false;
        // Float ==, so NaN never equals itself and 0.0 equals -0.0.
        return ((PdfReal)o).value == this.value;
    }

	@Override
	public void writeTo(@NotNull ByteArrayOutputStream ba, EncryptionHandler encryptionHandler) throws IOException {
		ba.write(this.toString().getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public PdfReal copy() {
		PdfReal ret=new PdfReal(this.value);
		ret.setObjectRef(objectNumber, generationNumber);
		return ret;
	}
}
