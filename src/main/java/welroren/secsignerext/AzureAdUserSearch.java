package welroren.secsignerext;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.user.bo.IdProfile;

/**
 * A Microsoft Graph client that looks up users and groups of an Azure AD tenant, with the
 * delegated token of the logged-in user or the application token of the OAuth client.
 */
public class AzureAdUserSearch extends OAuthClient {

	/**
	 * The scope of the application token: all application permissions granted to the client.
	 */
	public static final String APP_SCOPE = "https://graph.microsoft.com/.default";

	static final String GRAPH_URL = "https://graph.microsoft.com/v1.0";

	/**
	 * @param tenantId The Azure AD tenant whose token endpoint is used.
	 * @param tokens The tokens of the logged-in user, or null to use the application token only.
	 */
	public AzureAdUserSearch(String tenantId, CmpSession configuration, String clientId, String clientSecret,
			String scopeDelegated, @Nullable DelegatedTokenInfo tokens, boolean useUrlConn) {
		super("https://login.microsoftonline.com/" + tenantId + "/oauth2/v2.0/token", GRAPH_URL + "/me", configuration, null,
				clientId, clientSecret, scopeDelegated, tokens, useUrlConn);
	}

	/**
	 * @return the query option that selects the given properties
	 */
	@NotNull
	public static String selectFields(String[] fields) {
		return "$select=" + String.join(",", fields);
	}

	/**
	 * @param transitive whether members of nested groups are listed too
	 * @param select the query option from {@link #selectFields}
	 * @return the user objects among the members of the group
	 */
	public CasJsonArray getGroupMembers(String groupId, boolean transitive, String select) throws ServiceException, ParseException {
		return getValues("/groups/" + encode(groupId) + (transitive ? "/transitiveMembers" : "/members") + "/microsoft.graph.user?" + select);
	}

	/**
	 * @return the ids of all groups the user is a member of, directly or through nested groups
	 */
	public String[] getMemberGroupIds(String userName) throws ServiceException, ParseException {
		return strings(post("/users/" + encode(userName) + "/getMemberGroups", Map.of("securityEnabledOnly", Boolean.FALSE)), null);
	}

	/**
	 * @param idOrName The id or the display name of the group.
	 * @return the groups with this id or display name, with the given properties
	 */
	public CasJsonArray findGroups(String idOrName, String... fields) throws ServiceException, ParseException {
		String value = quote(idOrName);
		return getValues("/groups?$filter=" + encode("id eq " + value + " or displayName eq " + value) + "&" + selectFields(fields));
	}

	/**
	 * @return the groups whose display name starts with the prefix, with the given properties
	 */
	public CasJsonArray findGroupsWithPrefix(String prefix, String[] fields) throws ServiceException, ParseException {
		return getValues("/groups?$filter=" + encode("startswith(displayName," + quote(prefix) + ")") + "&" + selectFields(fields));
	}

	/**
	 * @return the display names of the groups the user is a direct member of
	 */
	public String[] findGroups(String userName) throws ServiceException, ParseException {
		return strings(getValues("/users/" + encode(userName) + "/memberOf/microsoft.graph.group?$select=displayName"), "displayName");
	}

	/**
	 * @return the id of the group with this display name
	 * @throws GraphApiException with error code 2 if there is no such group
	 */
	public String resolveGroupId(String groupName) throws ServiceException, ParseException {
		String[] ids = strings(findGroups(groupName, "id"), "id");
		if (ids.length == 0) {
			throw new GraphApiException(2, "There is no group '" + groupName + "' in Azure AD.");
		}
		return ids[0];
	}

	/**
	 * @return whether the user is a member of the group, directly or through nested groups
	 */
	public boolean isMemberOfGroup(String userName, String groupId) throws ServiceException, ParseException {
		String[] found = strings(post("/users/" + encode(userName) + "/checkMemberGroups", Map.of("groupIds", List.of(groupId))), null);
		return found.length > 0;
	}

	/**
	 * @return the e-mail addresses of the users whose address starts with the prefix
	 */
	public String[] findEmailAddresses(String prefix) throws ServiceException, ParseException {
		return strings(getValues("/users?$filter=" + encode("startswith(mail," + quote(prefix) + ")") + "&$select=mail"), "mail");
	}

	/**
	 * @return the user principal names of the users with this user principal name or e-mail address
	 */
	public String[] findUserNames(String name) throws ServiceException, ParseException {
		String value = quote(name);
		return strings(getValues("/users?$filter=" + encode("userPrincipalName eq " + value + " or mail eq " + value)
				+ "&$select=userPrincipalName"), "userPrincipalName");
	}

	/**
	 * @return the profile attributes of the user from the directory
	 */
	public IdProfile search(String userName) throws ServiceException, ParseException {
		JsonObject user = parse(sendAuthorizedRequest(GRAPH_URL + "/users/" + encode(userName)
				+ "?$select=userPrincipalName,mail,givenName,surname,companyName,department,preferredLanguage,mobilePhone,city,country,postalCode,state,streetAddress",
				"GET", null, null, null, false));
		try {
			IdProfile profile = new IdProfile();
			profile.setUserPrincipalName(user.getString("userPrincipalName"));
			profile.setEmailAddress(user.getString("mail"));
			profile.setFirstName(user.getString("givenName"));
			profile.setLastName(user.getString("surname"));
			profile.setCompanyName(user.getString("companyName"));
			profile.setDepartment(user.getString("department"));
			profile.setLanguage(user.getString("preferredLanguage"));
			profile.setMobilPhoneNr(user.getString("mobilePhone"));
			profile.setCity(user.getString("city"));
			profile.setCountry(user.getString("country"));
			profile.setZipCode(user.getString("postalCode"));
			profile.setState(user.getString("state"));
			profile.setAddress1(user.getString("streetAddress"));
			return profile;
		} catch (JsonParseException e) {
			throw new ParseException("Unexpected Graph user object: " + e.getMessage(), 0);
		}
	}

	private CasJsonArray getValues(String pathAndQuery) throws ServiceException, ParseException {
		return values(parse(sendAuthorizedRequest(GRAPH_URL + pathAndQuery, "GET", null, null, null, false)));
	}

	private CasJsonArray post(String path, Object body) throws ServiceException, ParseException {
		byte[] content = JsonUtil.toJson(body).getBytes(StandardCharsets.UTF_8);
		return values(parse(sendAuthorizedRequest(GRAPH_URL + path, "POST", null, content, "application/json", false)));
	}

	private static CasJsonArray values(JsonObject response) throws ParseException {
		try {
			CasJsonArray values = response.getArray("value");
			return values == null ? new CasJsonArray() : values;
		} catch (JsonParseException e) {
			throw new ParseException("Unexpected Graph response: " + e.getMessage(), 0);
		}
	}

	private static JsonObject parse(UploadedFile response) throws ParseException {
		String text = null;
		try {
			String encoding = response.getCharset();
			text = new String(response.getContent(), encoding == null ? "UTF-8" : encoding);
			return JsonParser.parse(text);
		} catch (Exception e) {
			throw new ParseException("Unparseable Graph response: " + text, 0);
		}
	}

	/**
	 * @param property The property of the objects to read, or null for an array of texts.
	 */
	private static String[] strings(CasJsonArray array, @Nullable String property) throws ParseException {
		try {
			if (property == null)
				return array.getStringValues().toArray(new String[0]);
			List<String> result = new ArrayList<>();
			for (int i = 0; i < array.size(); i++) {
				String value = array.getObject(i).getString(property);
				if (value != null)
					result.add(value);
			}
			return result.toArray(new String[0]);
		} catch (JsonParseException e) {
			throw new ParseException("Unexpected Graph response: " + e.getMessage(), 0);
		}
	}

	private static String quote(String value) {
		return "'" + value.replace("'", "''") + "'";
	}

	private static String encode(String value) {
		return StringUtils.urlEncode(value).replace("+", "%20");
	}
}
