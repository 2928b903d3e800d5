package welroren.secsignerext;

import java.awt.Color;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;

import org.jetbrains.annotations.Nullable;

/**
 * A PDF colour space with the parameters read from its array: the base space of Indexed,
 * Separation, DeviceN and ICCBased spaces, the Indexed lookup, and the tint transform function
 * (sampled or exponential) of Separation and DeviceN. Converts component values to colours.
 * <p>
 * Type codes: 1 DeviceRGB, 2 DeviceCMYK, 3 DeviceGray, 4 Pattern, 5 Separation and DeviceN,
 * 6 ICCBased, 7 Indexed, 8 CalGray, 9 CalRGB, 10 Lab, -1 unknown.
 */
public class ColorSpace2 {

	private static final String[] NAMES = {null, "DeviceRGB", "DeviceCMYK", "DeviceGray", "Pattern", "Separation",
			"ICCBased", "Indexed", "CalGray", "CalRGB", "Lab"};

	private final int type;
	private String baseName;
	private String colorantName;
	private int maxIndex;
	private int[] lookup;
	private ICC_ColorSpace iccColorSpace;
	private double number = 1;
	private int functionType = 2;
	private float[] range, values, decode, domain, encode, lowValues, highValues, bounds;
	private int[] size;
	private int[] padding;
	private int order = 1;
	private byte[] samples, stream;
	private int bitsPerSample = 8;

	private ColorSpace2(int type) {
		this.type = type;
	}

	public static ColorSpace2 forType(int type) {
		return new ColorSpace2(type);
	}

	public static ColorSpace2 byName(String name) {
		ColorSpace2 cs = forType(typeOf(name));
		cs.baseName = name;
		return cs;
	}

	/** @return the type code of a colour space name or its inline-image abbreviation, -1 if unknown */
	public static int typeOf(@Nullable String name) {
		if (name == null) {
			return -1;
		}
		switch (name) {
			case "DeviceRGB": case "RGB": return 1;
			case "DeviceCMYK": case "CMYK": return 2;
			case "DeviceGray": case "G": return 3;
			case "Pattern": return 4;
			case "Separation": case "DeviceN": return 5;
			case "ICCBased": return 6;
			case "Indexed": case "I": return 7;
			case "CalGray": return 8;
			case "CalRGB": return 9;
			case "Lab": return 10;
			default: return -1;
		}
	}

	public static String getName(int type) {
		return type > 0 && type < NAMES.length ? NAMES[type] : "unknown";
	}

	/** @return the Java colour space that holds samples of the given type (sRGB unless gray or CMYK) */
	public static ColorSpace toJavaColorSpace(int type) {
		switch (type) {
			case 2: return DeviceCmyk.INSTANCE;
			case 3: case 8: return ColorSpace.getInstance(ColorSpace.CS_GRAY);
			default: return ColorSpace.getInstance(ColorSpace.CS_sRGB);
		}
	}

	public int getType() {
		return type;
	}

	/** @return {highest index} of an Indexed space */
	public int[] getParams() {
		return new int[] {maxIndex};
	}

	/** Converts component values (a tint, an index, or the components of the space) to a colour. */
	public Color toColor(float[] c) {
		switch (type) {
			case 2: return cmyk(c, 0);
			case 3: case 8: return gray(c[0]);
			case 4: return Color.BLACK;
			case 5: return tint(c);
			case 6:
				if (iccColorSpace != null && c.length == iccColorSpace.getNumComponents()) {
					return new Color(iccColorSpace, c, 1f);
				}
				return c.length == 1 ? gray(c[0]) : c.length == 4 ? cmyk(c, 0) : rgb(c);
			case 7:
				int i = Math.max(0, Math.min(maxIndex, (int) c[0]));
				return lookup != null && i < lookup.length ? new Color(lookup[i] & 0xffffff) : Color.BLACK;
			case 10: return lab(c);
			default: return rgb(c);
		}
	}

	/** @return the colour of the components as RGB components 0..1 */
	public float[] toRgb(float[] c) {
		return toColor(c).getRGBColorComponents(null);
	}

	private static Color gray(float g) {
		return new Color(clamp(g), clamp(g), clamp(g));
	}

	private static Color rgb(float[] c) {
		return c.length < 3 ? gray(c.length > 0 ? c[0] : 0) : new Color(clamp(c[0]), clamp(c[1]), clamp(c[2]));
	}

	private static Color cmyk(float[] c, int at) {
		float k = c.length > at + 3 ? c[at + 3] : 0;
		return new Color(clamp((1 - c[at]) * (1 - k)), clamp((1 - c[at + 1]) * (1 - k)), clamp((1 - c[at + 2]) * (1 - k)));
	}

	private Color lab(float[] c) {
		float fy = (c[0] + 16) / 116f, fx = fy + c[1] / 500f, fz = fy - c[2] / 200f;
		float[] xyz = {0.9642f * labInv(fx), labInv(fy), 0.8249f * labInv(fz)};
		return new Color(ColorSpace.getInstance(ColorSpace.CS_CIEXYZ), xyz, 1f);
	}

	private static float labInv(float t) {
		return t > 6 / 29f ? t * t * t : 3 * (6 / 29f) * (6 / 29f) * (t - 4 / 29f);
	}

	/** Runs the tint transform and shows its output in the base (alternate) space. */
	private Color tint(float[] c) {
		float[] out;
		if (lowValues == null && highValues == null && samples == null) {
			out = new float[] {1 - (c.length > 0 ? c[0] : 0)};
		} else {
			PdfFunction f = new PdfFunction(functionType);
			f.setC0(lowValues);
			f.setC1(highValues);
			f.setExponent(number);
			f.setDomain(domain);
			f.setEncode(encode);
			f.setDecode(decode);
			f.setRange(range);
			f.setSize(size);
			f.setSampleData(samples, bitsPerSample);
			out = f.evaluate(c);
		}
		switch (typeOf(baseName)) {
			case 2: return cmyk(out, 0);
			case 3: return gray(out[0]);
			default: return out.length == 1 ? gray(out[0]) : out.length == 4 ? cmyk(out, 0) : rgb(out);
		}
	}

	private static float clamp(float v) {
		return Math.max(0, Math.min(1, v));
	}

	public void setBaseName(String baseName) { this.baseName = baseName; }
	public void setColorantName(String colorantName) { this.colorantName = colorantName; }
	public void setMaxIndex(int maxIndex) { this.maxIndex = maxIndex; }
	public void setLookup(int[] lookup) { this.lookup = lookup; }
	public void setIccColorSpace(ICC_ColorSpace iccColorSpace) { this.iccColorSpace = iccColorSpace; }
	public void setNumber(double number) { this.number = number; }
	public void setRange(float[] range) { this.range = range; }
	public void setValues(float[] values) { this.values = values; }
	public void setDecode(float[] decode) { this.decode = decode; }
	public void setDomain(float[] domain) { this.domain = domain; }
	public void setEncode(float[] encode) { this.encode = encode; }
	public void setLowValues(float[] lowValues) { this.lowValues = lowValues; }
	public void setHighValues(float[] highValues) { this.highValues = highValues; }
	public void setPadding(int[] padding) { this.padding = padding; }
	public void setBounds(float[] bounds) { this.bounds = bounds; }
	public void setSampleRange(float[] sampleRange) {
		size = new int[sampleRange.length];
		for (int i = 0; i < size.length; i++) {
			size[i] = (int) sampleRange[i];
		}
	}
	public void setFunctionType(int functionType) { this.functionType = functionType; }
	public void setOrder(int order) { this.order = order; }
	public void setStream(byte[] stream) { this.stream = stream; }

	public void setSamples(byte[] samples, int bitsPerSample) {
		this.samples = samples;
		this.bitsPerSample = bitsPerSample;
	}

	/** Device CMYK without a profile: the plain complement conversion to and from RGB. */
	private static final class DeviceCmyk extends ColorSpace {
		static final DeviceCmyk INSTANCE = new DeviceCmyk();
		private static final ColorSpace SRGB = ColorSpace.getInstance(CS_sRGB);

		private DeviceCmyk() {
			super(TYPE_CMYK, 4);
		}

		@Override
		public float[] toRGB(float[] c) {
			return cmyk(c, 0).getRGBColorComponents(null);
		}

		@Override
		public float[] fromRGB(float[] rgb) {
			float k = 1 - Math.max(rgb[0], Math.max(rgb[1], rgb[2]));
			float d = k < 1 ? 1 - k : 1;
			return new float[] {(1 - rgb[0] - k) / d, (1 - rgb[1] - k) / d, (1 - rgb[2] - k) / d, k};
		}

		@Override
		public float[] toCIEXYZ(float[] c) {
			return SRGB.toCIEXYZ(toRGB(c));
		}

		@Override
		public float[] fromCIEXYZ(float[] xyz) {
			return fromRGB(SRGB.fromCIEXYZ(xyz));
		}
	}
}
