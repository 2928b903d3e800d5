package welroren.secsignerext;

/**
 * Interface for objects which produce thumbnails.<br>
 */
public interface ThumbnailSource {

    /**
     * Returns the width of the thumbnail.
     *
     * @return the width
     */
    int getWidth();

    /**
     * Returns the height of the thumbnail.
     *
     * @return the height
     */
    int getHeight();

    /**
     * Resets this thumbnail source.
     */
    void reset();

    /**
     * Returns the name of the file.
     *
     * @return file name
     */
    String getName();
}
