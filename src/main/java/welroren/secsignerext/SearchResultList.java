package welroren.secsignerext;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The automatic signature positions a search found, as kept in the search-result cache.
 */
public class SearchResultList extends ArrayList<AutoSignaturePosition> {

	private static final long serialVersionUID = 1L;

	/** @return a list of the positions, empty for null */
	@NotNull
	public static SearchResultList of(@Nullable List<AutoSignaturePosition> positions) {
		SearchResultList list = new SearchResultList();
		if (positions != null) {
			list.addAll(positions);
		}
		return list;
	}
}
