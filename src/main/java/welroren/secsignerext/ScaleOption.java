package welroren.secsignerext;

/**
 * Scaling factor for viewer document render
 */
public final class ScaleOption {
    /**
     * Factor value
     */
    private float factor;

    /**
     * Flag to fill page
     */
    private boolean fitWidth;
    private boolean fitHeight;
    private boolean fitPage;

    /**
     * Construct scaling factor
     *
     * @param factor   factor value
     * @param fitWidth flag to fill page
     */
    private ScaleOption(float factor, boolean fitWidth, boolean fitHeight, boolean fitPage) {
        this.factor = factor;
        this.fitWidth = fitWidth;
        this.fitHeight = fitHeight;
        this.fitPage = fitPage;
    }

    /**
     * Create scaling instance
     *
     * @param factor scaling factor
     * @return scaling factor if valid
     * @throws ServiceException the scaling factor is invalid
     */
    public static ScaleOption of(float factor) throws ServiceException {
        // Zero is rejected as well as negative values.
        if (factor <= 0) {
            throw new ServiceException("Cannot create scaling instance with a negative value.");
        }
        return new ScaleOption(factor, false, false, false);
    }

    /**
     * Create a scaling option
     *
     * @return scaler
     */
    public static ScaleOption identity() {
        return new ScaleOption(1.0f, false, false, false);
    }

    /**
     * If useOption is false, option is used directly as the factor, and a non-positive value falls
     * back to identity after logging. If useOption is true, a positive value is the factor, about
     * -2 or less means fit height, and 0 down to about -1.99999 means fit width. The -1.99999
     * limit lets a float close to -2 still count as -2.
     */
    static ScaleOption fromOption(float option, boolean useOption) {
        if (!useOption || option > 0) {
            try {
                return ScaleOption.of(option);
            } catch (ServiceException ex) {
                Logger.error(ex);
                return ScaleOption.identity();
            }
        } else if (option < -1.99999f) {
            return ScaleOption.fitHeightScale();
        } else {
            return ScaleOption.fitWidthScale();
        }
    }

    /**
     * Create a scaling option which allows to fill the view panel
     *
     * @return scaler
     */
    public static ScaleOption fitWidthScale() {
        // The fit factories store factor 0, so isSpecial is true for them.
        return new ScaleOption(0, true, false, false);
    }

    /**
     * Create a scaling option which allows to fill the view panel
     *
     * @return scaler
     */
    public static ScaleOption fitHeightScale() {
        return new ScaleOption(0, false, true, false);
    }

    /**
     * Create a scaling option which allows to fill the view panel
     *
     * @return scaler
     */
    public static ScaleOption fitPageScale() {
        return new ScaleOption(0, false, false, true);
    }

    /**
     * Is width scaling
     *
     * @return fill status
     */
    public boolean isFitWidth() {
        return this.fitWidth;
    }

    /**
     * Is height scaling
     *
     * @return fill status
     */
    public boolean isFitHeight() {
        return this.fitHeight;
    }

    /**
     * Is page scaling
     *
     * @return fill status
     */
    public boolean isFitPage() {
        return this.fitPage;
    }

    /**
     * Retrieve factor value
     *
     * @return factor
     */
    public float getFactor() {
        return this.factor;
    }

    public boolean isSpecial() {
        // A factor of 0 or less counts as special even when no fit flag is set.
        return this.isFitWidth() || this.isFitHeight() || this.isFitPage() || this.getFactor() <= 0.0f;
    }
}
