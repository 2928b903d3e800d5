package welroren.secsignerext;

/**
 * Settings for encoding image samples as Flate data: colour or gray, one bit per sample
 * (monochrome) and the predictor (1 for none, 10 to 15 for the PNG predictors).
 */
public class FlateEncodeParams {

	private boolean colored = true;
	private boolean monochrome;
	private int predictor = 1;

	public boolean isColored() {
		return colored;
	}

	public void setColored(boolean colored) {
		this.colored = colored;
	}

	public boolean isMonochrome() {
		return monochrome;
	}

	public void setMonochrome(boolean monochrome) {
		this.monochrome = monochrome;
	}

	public int getPredictor() {
		return predictor;
	}

	/** @throws IllegalArgumentException for a predictor other than 1 or 10 to 15 */
	public void setPredictor(int predictor) {
		if (predictor != 1 && (predictor < 10 || predictor > 15)) {
			throw new IllegalArgumentException("Unsupported Flate predictor " + predictor);
		}
		this.predictor = predictor;
	}
}
