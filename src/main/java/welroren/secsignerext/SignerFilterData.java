package welroren.secsignerext;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

/**
 * Data class for signer transfer.
 */
public class SignerFilterData {

    /** The email address. */
    private String email;
    /** The full name. */
    private String fullName;
    /** The user id. */
    private String userId;
    /** The username. */
    private String username;
    /** The company id. */
    private String company;
    /** The signer type. */
    private Long signerType;

    /** Default constructor. */
    public SignerFilterData() {
        /* Default constructor. */
    }

    public void setEmail(final String email) {
        this.email = email;
    }

    public void setFullName(final String fullName) {
        this.fullName = fullName;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(final String userId) {
        this.userId = userId;
    }

    public void setUsername(final String username) {
        this.username = username;
    }

    public void setCompany(final String company) {
        this.company = company;
    }

    public void setSignerType(final Long signerType) {
        this.signerType = signerType;
    }

    /**
     * Convenience method to convert this signer to a simple QueryOption instance.
     * The display name joins the non-blank full name, username and email.
     *
     * @return The new QueryOption instance.
     */
    public QueryOption toDisplayRecipient() {
        String displayName = Stream.of(fullName, username, email)
                .filter(v -> v != null && !v.trim().isEmpty())
                .collect(Collectors.joining(" / "));
        // The user id becomes the option key unchanged. Nothing here requires it to be set.
        return new QueryOption(userId, displayName);
    }

    /**
     * Convenience method to convert this signer to a Map instance.
     *
     * @return The new map instance.
     */
    public Map<String, Object> toMap() {
        // LinkedHashMap keeps the put order, so the JSON keys come out in this order. The key
        // names must match the ones fromJson reads back.
        final Map<String, Object> userMap = new LinkedHashMap<>();
        userMap.put("fullName", fullName);
        userMap.put("userId", userId);
        userMap.put("username", username);
        userMap.put("company", company);
        userMap.put("signerType", signerType);
        userMap.put("email", email);
        return userMap;
    }

    /**
     * Returns a simple string representation.
     *
     * @return A simple string representation.
     */
    @Override
    public String toString() {
        return "Signer{" +
                "email='" + email + '\'' +
                ", fullName='" + fullName + '\'' +
                ", userId='" + userId + '\'' +
                ", username='" + username + '\'' +
                ", company='" + company + '\'' +
                ", signerType=" + signerType +
                '}';
    }

    /**
     * Returns this object converted to a JSON string.
     * Use {@link #fromJson(String)} to convert it back.
     *
     * @return This object as JSON string.
     */
    public String toJson() {
        // Round-trips with fromJson only while both methods use the same key names.
        return JsonUtil.toJson(toMap());
    }

    /**
     * Parse the given JSON data to a new signer object.
     * If the parsing fails the returned optional is empty.
     *
     * @param json The JSON data from which to parse.
     * @return The optional containing the new signer instance.
     */
    public static Optional<SignerFilterData> fromJson(final @NotNull String json) {
        try {
            // A key missing from the JSON leaves its field null.
            final Map<String, Object> data = JsonParser.parse(json).toMap();
            final SignerFilterData signerDto = new SignerFilterData();
            // Each cast throws ClassCastException if the JSON value has another type. Only
            // JsonParseException2 is turned into an empty Optional.
            signerDto.setFullName((String) data.get("fullName"));
            signerDto.setUserId((String) data.get("userId"));
            signerDto.setUsername((String) data.get("username"));
            signerDto.setCompany((String) data.get("company"));
            signerDto.setEmail((String) data.get("email"));
            signerDto.setSignerType((Long) data.get("signerType"));
            return Optional.of(signerDto);
        } catch (JsonParseException e) {
            // A parse failure is logged here and never reaches the caller.
            Logger.error(e, "Parsing SignerDto failed.");
            return Optional.empty();
        }
    }
}
