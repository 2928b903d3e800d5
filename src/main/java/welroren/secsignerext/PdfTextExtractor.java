package welroren.secsignerext;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Reads the text of a PDF document: each page is rendered into its text index, whose words are the
 * page's text.
 */
public final class PdfTextExtractor {

	private PdfTextExtractor() {
	}

	/** @return the text index of each page, in page order */
	@NotNull
	public static List<PageTextIndex> extractPages(@NotNull byte[] pdf) throws WorkflowException {
		try {
			PdfPageRenderer renderer = new PdfPageRenderer(pdf);
			List<PageTextIndex> pages = new ArrayList<>();
			for (int i = 0; i < renderer.getPageCount(); i++) {
				pages.add(renderer.renderPageModel(i));
			}
			return pages;
		} catch (ParseException | SignerException e) {
			throw new WorkflowException("Cannot read the text of the PDF document: " + e.getMessage(), e);
		}
	}
}
