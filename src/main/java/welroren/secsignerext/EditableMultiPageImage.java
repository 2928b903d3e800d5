package welroren.secsignerext;

import java.awt.image.RenderedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A multi-page image whose pages are added one by one.
 */
public class EditableMultiPageImage implements MultiPageImage {

	private final List<RenderedImage> pages = new ArrayList<>();

	/** Appends the page. */
	public void addPage(@NotNull RenderedImage page) {
		pages.add(page);
	}

	@NotNull
	@Override
	public List<RenderedImage> getPages() {
		return Collections.unmodifiableList(pages);
	}
}
