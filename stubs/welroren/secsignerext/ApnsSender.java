package welroren.secsignerext;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Stand-in for the Apple Push Notification service (APNs) gateway, which can't be reached here.
 * It builds the HTTP/2 request APNs would get (path, headers, payload), refuses what APNs refuses
 * (expired, too large, no topic or token) and delivers the rest to a local in-memory outbox.
 */
public class ApnsSender {

    /** The largest payload APNs accepts, in bytes. */
    private static final int MAX_PAYLOAD = 4096;

    private static final List<String> OUTBOX = Collections.synchronizedList(new ArrayList<>());

    private final String host;
    private final Integer port;
    private final String topic;
    private final boolean mac;

    /**
     * @param credential the signing key or client certificate APNs authenticates the sender with
     * @param credentialSecret its key id or password
     * @param topic the app's bundle id
     * @param mac true for the macOS app, false for iOS
     */
    public ApnsSender(String host, Integer port, String credential, String credentialSecret, String topic, boolean mac) {
        if (host == null || port == null || topic == null || credential == null) {
            throw new IllegalArgumentException("APNs host, port, topic and credential are required");
        }
        this.host = host;
        this.port = port;
        this.topic = topic;
        this.mac = mac;
    }

    /** Sends the notification; throws if APNs would refuse it. */
    public void send(ApplePushNotification notification) throws IOException {
        byte[] payload = notification.getPayload().getBytes(StandardCharsets.UTF_8);
        Date expiration = notification.getExpiration();
        if (notification.getToken().length == 0) {
            throw new IOException("APNs: BadDeviceToken");
        }
        if (payload.length > MAX_PAYLOAD) {
            throw new IOException("APNs: PayloadTooLarge (" + payload.length + " bytes)");
        }
        if (expiration != null && expiration.before(new Date())) {
            throw new IOException("APNs: the notification expired at " + expiration);
        }
        String request = "POST https://" + host + ":" + port + "/3/device/" + HexUtil.toHex(notification.getToken())
                + "\napns-topic: " + topic + "\napns-push-type: alert"
                + "\napns-expiration: " + (expiration == null ? 0 : expiration.getTime() / 1000)
                + "\n\n" + new String(payload, StandardCharsets.UTF_8);
        OUTBOX.add(request);
        Logger.info("APNs stand-in delivered a " + (mac ? "macOS" : "iOS") + " push notification locally: " + request);
    }

    /** The requests delivered so far, oldest first. */
    public static List<String> getDelivered() {
        return new ArrayList<>(OUTBOX);
    }
}
