package welroren.secsignerext;

import javax.imageio.plugins.tiff.TIFFTagSet;

import org.jetbrains.annotations.NotNull;

/**
 * An image that carries the TIFF tags it was read or made with.
 */
public interface TaggedImage {

	/** @return the tags the image carries */
	@NotNull
	TIFFTagSet getTags();
}
