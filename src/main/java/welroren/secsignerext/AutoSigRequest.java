package welroren.secsignerext;

/**
 * A caller's request for the size of an automatic signature; a null size keeps the annotation's.
 */
public class AutoSigRequest {

    private final Double width;
    private final Double height;

    public AutoSigRequest(Double width, Double height) {
        this.width = width;
        this.height = height;
    }

    public Double getWidth() {
        return width;
    }

    public Double getHeight() {
        return height;
    }
}
