package welroren.secsignerext;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.pdf.PDFAnnotationDataItem;

/**
 * Writes signer data into the annotation data of a signature position.
 */
public final class SigPosAnnotationSerializer {

	private SigPosAnnotationSerializer() {
	}

	/**
	 * Sets the contact info line of the annotation by the contact info type: 0 shows none; 1 the
	 * name (the common name, else title, first and last name, else the username); 2 and higher add
	 * the position, department and company that are set, separated by commas. Without any of
	 * these values the item's contact info stays as it is.
	 */
	public static void applyContactInfo(@NotNull PDFAnnotationDataItem item, int contactInfoTypeId, @Nullable String username,
			@Nullable String commonName, @Nullable String title, @Nullable String firstName, @Nullable String lastName,
			@Nullable String position, @Nullable String department, @Nullable String companyName) {
		if (contactInfoTypeId <= 0) {
			return;
		}
		List<String> parts = new ArrayList<>();
		String name = StringUtils.isNotEmpty(commonName) ? commonName : join(" ", title, firstName, lastName);
		if (name.isEmpty() && StringUtils.isNotEmpty(username)) {
			name = username;
		}
		if (!name.isEmpty()) {
			parts.add(name);
		}
		if (contactInfoTypeId >= 2) {
			String details = join(", ", position, department, companyName);
			if (!details.isEmpty()) {
				parts.add(details);
			}
		}
		if (!parts.isEmpty()) {
			item.setPdfSigContactInfo(String.join(", ", parts));
		}
	}

	@NotNull
	private static String join(@NotNull String separator, String... values) {
		List<String> set = new ArrayList<>();
		for (String value : values) {
			if (StringUtils.isNotEmpty(value)) {
				set.add(value.trim());
			}
		}
		return String.join(separator, set);
	}
}
