package welroren.secsignerext;

import java.awt.image.RenderedImage;

/**
 * A source of page images, one image per page.
 */
public interface ImageSource {

	int getPageCount();

	RenderedImage getImage(int page);
}
