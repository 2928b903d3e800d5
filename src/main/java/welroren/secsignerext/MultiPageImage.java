package welroren.secsignerext;

import java.awt.image.RenderedImage;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * An image of several pages, for example a scanned multi-page TIFF.
 */
public interface MultiPageImage {

	/** @return the pages in order */
	@NotNull
	List<RenderedImage> getPages();
}
