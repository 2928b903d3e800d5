package welroren.secsignerext;

import java.util.List;

/**
 * The pages decoded from one JBIG2 stream.
 */
final class Jbig2Document {

	private List<Jbig2Page> pages;

	Jbig2Document(List<Jbig2Page> pages) {
		this.pages = pages;
	}

	Jbig2Page getPage(int index) {
		return pages.get(index);
	}

	void close() {
		pages = null;
	}
}
