package welroren.secsignerext;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Maps the arguments of the "queryEmails" tool onto the attributes of a {@link SearchCriteria}.
 */
public final class CriteriaMapper {

	private static final Map<String, String> attributeByParameter = Map.ofEntries(Map.entry("fromEmail", "mailFrom"),
			Map.entry("fromDomain", "mailFromDomain"), Map.entry("toEmail", "recipient"), Map.entry("toDomain", "recipientDomain"),
			Map.entry("mailSubject", "subject"), Map.entry("fromDate", "mailDateFrom"), Map.entry("toDate", "mailDateTo"),
			Map.entry("eventTimestampFrom", "timestampFrom"), Map.entry("eventTimestampTo", "timestampTo"),
			Map.entry("category", "topicCategory"), Map.entry("keyword", "keywords"));
	private static final Set<String> dateAttributes = Set.of("mailDateFrom", "mailDateTo", "timestampFrom", "timestampTo");

	private CriteriaMapper() {
	}

	/**
	 * @param criteria tool arguments by parameter name; blank values are left out
	 * @return bo with the matching attributes set
	 * @throws IllegalArgumentException for an unknown parameter or a date that cannot be read
	 */
	@NotNull
	public static <B extends Entity> B convertTOToBO(@NotNull Map<String, Object> criteria, @NotNull B bo) {
		Map<String, Object> values = new HashMap<>();
		for (Map.Entry<String, Object> e : criteria.entrySet()) {
			if (e.getValue() == null || e.getValue().toString().isBlank()) {
				continue;
			}
			String attribute = attributeByParameter.getOrDefault(e.getKey(), e.getKey());
			String value = e.getValue().toString().trim();
			values.put(attribute, dateAttributes.contains(attribute) ? parseDate(value) : value);
		}
		try {
			return AbstractDao.populate(values, bo);
		} catch (ColumnNotFoundException e) {
			throw new IllegalArgumentException("Unknown search parameter: " + e.getMessage(), e);
		}
	}

	/** reads YYYY-MM-DD (start of day), a local ISO date-time or one with offset */
	private static Date parseDate(String value) {
		try {
			if (value.length() == 10) {
				return Date.from(LocalDate.parse(value).atStartOfDay(ZoneId.systemDefault()).toInstant());
			}
			try {
				return Date.from(OffsetDateTime.parse(value).toInstant());
			} catch (DateTimeParseException e) {
				return Date.from(LocalDateTime.parse(value).atZone(ZoneId.systemDefault()).toInstant());
			}
		} catch (DateTimeParseException e) {
			throw new IllegalArgumentException("Cannot read date " + value, e);
		}
	}
}
