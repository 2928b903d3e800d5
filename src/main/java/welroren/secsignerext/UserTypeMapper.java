package welroren.secsignerext;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Maps user types to the attribute maps of the payment configuration: keys are the lower-case
 * attribute names of CntngntUserType, so an exported map can be read back with
 * {@link AbstractDao#populate}.
 */
public final class UserTypeMapper {

	private UserTypeMapper() {
	}

	@NotNull
	public static Map<String, Object> toMap(@NotNull ContingentUserType userType) {
		Map<String, Object> map = new LinkedHashMap<>();
		map.put("id", userType.getContingentId());
		map.put("name", userType.getName());
		map.put("titlegerman", userType.getTitleGerman());
		map.put("titleenglish", userType.getTitleEnglish());
		map.put("orderby", userType.getOrderBy());
		map.put("usesstartercntgngt", userType.getUsesStarterContingent());
		map.put("isapiuser", userType.getApiUser());
		return map;
	}
}
