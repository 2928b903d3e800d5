package welroren.secsignerext;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

/**
 * The data of one signer of an archived portfolio, stored as JSON in its SIGNER archive filter.
 */
public class SignerDto {

	private String email;
	private String fullName;
	private String company;
	/** The user ID as text, or the e-mail address for a signer without one. */
	private String userId;
	private String username;
	private Long signerType;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setSignerType(Long signerType) {
		this.signerType = signerType;
	}

	/** @return the signer as JSON object with the keys email, fullname, company, userid, username and signertype */
	@NotNull
	public String toJson() {
		Map<String, Object> map = new LinkedHashMap<>();
		map.put("email", email);
		map.put("fullname", fullName);
		map.put("company", company);
		map.put("userid", userId);
		map.put("username", username);
		map.put("signertype", signerType);
		return JsonUtil.toJson(map);
	}

	/** @return the signer read from its JSON text, or empty if the text is no JSON object */
	@NotNull
	public static Optional<SignerDto> fromJson(String json) {
		Object value;
		try {
			value = json == null ? null : JsonUtil.parse(json);
		} catch (IllegalArgumentException e) {
			Logger.debug("Archive filter is no signer JSON: " + e.getMessage());
			return Optional.empty();
		}
		if (!(value instanceof Map)) {
			return Optional.empty();
		}
		Map<?, ?> map = (Map<?, ?>) value;
		SignerDto signer = new SignerDto();
		signer.email = MapUtil.getString(map, "email");
		signer.fullName = MapUtil.getString(map, "fullname");
		signer.company = MapUtil.getString(map, "company");
		signer.userId = MapUtil.getString(map, "userid");
		signer.username = MapUtil.getString(map, "username");
		signer.signerType = MapUtil.getLong(map, "signertype");
		return Optional.of(signer);
	}

	/**
	 * @return a filter choice with the user ID as value and the non-blank values of full name,
	 *         user name and e-mail joined by " / " as label
	 */
	@NotNull
	public QueryOption toDisplayRecipient() {
		String label = Stream.of(fullName, username, email)
				.filter(item -> item != null && !item.trim().isEmpty())
				.collect(Collectors.joining(" / "));
		return new QueryOption(userId, label);
	}
}
