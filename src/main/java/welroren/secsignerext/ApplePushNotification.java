package welroren.secsignerext;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * A push notification for an Apple device: the device token, the JSON payload (the "aps" alert
 * plus the fields the SecSign ID app reads) and the expiry date.
 */
public abstract class ApplePushNotification {

    private final byte[] token;
    private final Map<String, Object> fields = new LinkedHashMap<>();
    @Nullable
    private Date expiration;

    protected ApplePushNotification(byte[] token, String type, String alert, String secSignId, long deviceIndex, Long orgId,
                                    String orgName, int attempts) {
        this.token = token;
        Map<String, Object> aps = new LinkedHashMap<>();
        aps.put("alert", alert);
        aps.put("sound", "default");
        fields.put("aps", aps);
        fields.put("type", type);
        fields.put("secsignid", secSignId);
        fields.put("deviceindex", deviceIndex);
        fields.put("orgid", orgId);
        fields.put("orgname", orgName);
        fields.put("attempts", attempts);
    }

    protected void put(String name, @Nullable Object value) {
        fields.put(name, value);
    }

    public byte[] getToken() {
        return token.clone();
    }

    public String getPayload() {
        return JsonUtil.toJson(fields, false, true);
    }

    @Nullable
    public Date getExpiration() {
        return expiration;
    }

    /** After this date APNs no longer tries to deliver the notification. */
    public void setExpiration(@Nullable Date expiration) {
        this.expiration = expiration;
    }
}
