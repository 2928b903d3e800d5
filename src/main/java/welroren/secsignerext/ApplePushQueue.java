/*
 * Runs a single background worker thread that delivers push notifications to one platform, Mac or
 * iOS, chosen at construction. Callers hand requests to enqueue, which drops them unless the
 * runtime is Java 11 or newer, a sender is configured and the bounded queue has room. run then
 * takes them one at a time, opens a database connection, looks up the target device and its
 * organisation name, builds the notification matching the request's subclass and passes it to the
 * current sender. The sender is shared state set by reloadSettings, which the constructor calls
 * once and which can be called again later to swap or disable it.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.util.concurrent.ArrayBlockingQueue;

import welroren.mobile.bo.MobileDevice;
import welroren.mobile.bo.PushNotiSettings;

public class ApplePushQueue extends Thread {

    /**
     * Holds at most 50 waiting requests. enqueue uses the non-blocking offer, so a 51st request
     * that arrives before the worker takes any is dropped with a warning rather than blocking the
     * caller.
     */
    private final ArrayBlockingQueue<PushRequest> queue = new ArrayBlockingQueue<PushRequest>(50);

    /**
     * Null means delivery is disabled. It is volatile because reloadSettings may replace it from
     * another thread while run reads it on the worker thread.
     */
    private volatile ApnsSender sender = null;
    private EmailValidator userApi;
    private RequestContext requestContext;

    /**
     * Loads the push settings inside its own transaction before the thread starts, so enqueue
     * already knows whether a sender exists. If opening the connection, finding the org or
     * committing throws, the transaction is rolled back and the sender stays null, and every later
     * enqueue discards its request until a reload sets a sender.
     */
    public ApplePushQueue(EmailValidator userApi, RequestContext requestContext, boolean mac) {
        String name = "APS-queue";
        if (mac) {
            name += "-Mac";
        } else {
            name += "-iOS";
        }
        // The name joins the platform suffix, an id from ThreadNames, a '>' and the creating
        // thread's name, so log lines show which queue and which caller created it.
        setName(name + ThreadNames.idOf(this) + '>' + ThreadNames.currentName());

        this.requestContext = requestContext;
        this.userApi = userApi;

        // Declared outside the try so the catch and finally blocks can reach it; if openConnection
        // itself throws, rollback and closeConnection receive null.
        Connection connection = null;
        try {
            connection = requestContext.openConnection();
            Long orgID = requestContext.getFirstOrgId(connection);
            reloadSettings(connection, orgID, mac);
            requestContext.commit(connection);
        } catch (Exception ex) {
            requestContext.rollback(connection, ex);
        } finally {
            requestContext.closeConnection(connection);
        }
    }

    @Override
    public synchronized void start() {
        super.start();

        Logger.info("APS Queue started");
    }

    /**
     * Never blocks and never throws for a rejected request. It checks the Java version, then
     * whether a sender is configured, then queue capacity, logging and returning at the first
     * failed check. The sender check here is only a snapshot, so run checks again before sending
     * because reloadSettings may have cleared it in the meantime.
     */
    public void enqueue(PushRequest request) {
        if (JavaVersion.getMajorVersion() < 11) {
            Logger.debug("Discarded the Apple push notification request since push notifications for Apple devices require at least Java 11.");
            return;
        }

        if (sender == null) {
            Logger.debug("Discarded the Apple push notification request since the push notification settings in the dashboard are not configured.");
            return;
        }

        if (!queue.offer(request)) {
            Logger.warn("Discarded the Apple push notification request since the waiting queue is full.");
            return;
        }

        Logger.debug("Added Entry to Apple push notification waiting queue: SecSignID " + request.getSecSignId().getSecSignId() + ", mobileDeviceIndex " + request.getMobileDeviceIndex());
    }

    @Override
    public void run() {
        Logger.debug("Starting run loop for Apple push notification waiting queue");

        while (true) {
            PushRequest request;
            try {
                Logger.debug("Waiting for next entry in Apple push notification waiting queue");
                request = queue.take();
                Logger.debug("Got next entry in Apple push notification waiting queue");
            } catch (InterruptedException e) {
                Logger.error("APS queue interrupted in take()");
                Logger.error(e);

                try {
                    Thread.sleep(1000);

                } catch (InterruptedException ex) {
                    Logger.error("APS queue interrupted while waiting before the next run");
                    Logger.error(ex);
                }
                continue;
            }

            Connection connection = null;
            try {
                connection = requestContext.openConnection();

                // Resolves the device from the request's ID and device index. The org name is
                // computed before the token check, so a lookup that throws or yields null fails
                // the whole request through the catch below.
                MobileDevice mob = userApi.getMobileDevice(request.getSecSignId(), request.getMobileDeviceIndex(), connection);
                Long org = request.getSecSignId().getOrgId();
                String orgName = requestContext.getOrgDirectory().getOrg(org).toString();

                // Devices without a push token are skipped without a log line, and the transaction
                // is still committed below.
                if (mob.getApplePushToken() != null) {
                    // Dispatches on the request's runtime subclass. Each branch builds its
                    // notification from the device token, the ID string, the device index, the org
                    // id and org name, plus the subclass's own data and the attempt count.
                    if (request instanceof LoginPushRequest) {
                        LoginPushRequest r = (LoginPushRequest) request;
                        LoginNotification notification = new LoginNotification(mob.getApplePushToken().getToken(), r.getSecSignId().getSecSignId(),
                                request.getMobileDeviceIndex(), org, r.getText(), orgName, r.getAttempts());
                        // The date carried by the request becomes the notification's expiration.
                        notification.setExpiration(r.getDate());

                        Logger.debug("Sending Apple login push notification to " + r.getSecSignId().getSecSignId() + " DeviceIndex=" + request.getMobileDeviceIndex() + " " + r.getText() + " [" + notification.getPayload().length() + "] '" + notification.getPayload() + "', deviceToken=" + HexUtil.toHex(mob.getApplePushToken().getToken()));
                        // Reads the volatile field once so the null check and the send use the
                        // same sender, even if reloadSettings replaces it concurrently.
                        ApnsSender currentSender = sender;
                        if (currentSender != null) {
                            currentSender.send(notification);
                        } else {
                            Logger.warn("Can't send the Apple push notification request since the push notification settings in the dashboard are not configured.");
                        }
                    } else if (request instanceof TransactionPushRequest) {
                        TransactionPushRequest r = (TransactionPushRequest) request;
                        TransactionNotification notification = new TransactionNotification(mob.getApplePushToken().getToken(), r.getSecSignId().getSecSignId(),
                                request.getMobileDeviceIndex(), org, orgName, r.getTransactionData(), r.getAttempts());
                        notification.setExpiration(r.getDate());

                        Logger.debug("Sending Apple transaction push notification to " + r.getSecSignId().getSecSignId() + " DeviceIndex=" + request.getMobileDeviceIndex() + " " + r.getText() + " [" + notification.getPayload().length() + "] '" + notification.getPayload() + "', deviceToken=" + HexUtil.toHex(mob.getApplePushToken().getToken()));
                        ApnsSender currentSender = sender;
                        if (currentSender != null) {
                            currentSender.send(notification);
                        } else {
                            Logger.warn("Can't send the Apple push notification request since the push notification settings in the dashboard are not configured.");
                        }
                    } else if (request instanceof RestorePushRequest) {
                        RestorePushRequest r = (RestorePushRequest) request;
                        RestoreNotification notification = new RestoreNotification(mob.getApplePushToken().getToken(), r.getSecSignId().getSecSignId(),
                                request.getMobileDeviceIndex(), org, r.getRestoreCode(), r.getRestoreDetails(), r.getRestoreMessage(), orgName, r.getAttempts());
                        // Unlike the other branches, the restore notification's expiration comes
                        // from DateUtils.addDays(7), not from a date carried by the request.
                        notification.setExpiration(DateUtils.addDays(7));

                        Logger.debug("Sending Apple restore push notification to " + r.getSecSignId().getSecSignId() + " DeviceIndex=" + request.getMobileDeviceIndex() + " [" + notification.getPayload().length() + "] '" + notification.getPayload() + "', deviceToken=" + HexUtil.toHex(mob.getApplePushToken().getToken()));
                        ApnsSender currentSender = sender;
                        if (currentSender != null) {
                            currentSender.send(notification);
                        } else {
                            Logger.warn("Can't send the Apple push notification request since the push notification settings in the dashboard are not configured.");
                        }
                    } else if (request instanceof InfoPushRequest) {
                        InfoPushRequest r = (InfoPushRequest) request;
                        InfoNotification notification = new InfoNotification(mob.getApplePushToken().getToken(), r.getSecSignId().getSecSignId(),
                                request.getMobileDeviceIndex(), org, orgName, r.getText(), r.getAttempts());
                        notification.setExpiration(r.getDate());

                        Logger.debug("Sending Apple info push notification to " + r.getSecSignId().getSecSignId() + " DeviceIndex=" + request.getMobileDeviceIndex() + " [" + notification.getPayload().length() + "] '" + notification.getPayload() + "', deviceToken=" + HexUtil.toHex(mob.getApplePushToken().getToken()));
                        ApnsSender currentSender = sender;
                        if (currentSender != null) {
                            currentSender.send(notification);
                        } else {
                            Logger.warn("Can't send the Apple push notification request since the push notification settings in the dashboard are not configured.");
                        }
                    } else {
                        // Any other PushRequest subclass is logged and dropped, and the
                        // transaction is still committed.
                        Logger.error("Can't send apple push notification because the type is unknown: " + request.getClass().getName());
                    }
                }

                requestContext.commit(connection);
            } catch (Exception e) {
                // The rollback message names the ID and device index so the failed request can be
                // found in the log; the loop then carries on with the next entry.
                requestContext.rollback(connection, "Apple push notification could not be sent to " + request.getSecSignId().getSecSignId() + " " + request.getMobileDeviceIndex(), e);

            } finally {
                requestContext.closeConnection(connection);
            }
        }
    }

    /**
     * Replaces the sender using the settings stored for the first organisation, the only one whose
     * settings are used. origOrgID must be non-null because equals is called on it before the try.
     * Any other org id is logged and swapped for the first org's id: passing 5 when the first org
     * is 1 loads org 1's settings. Exceptions while loading or building are logged and leave the
     * previous sender in place.
     */
    public void reloadSettings(Connection connection, Long origOrgID, boolean mac) {
        Long orgID = origOrgID;
        if (!orgID.equals(requestContext.getFirstOrgId(connection))) {
            Logger.warn("Given OrgID " + orgID + " when reloading push settings from db does not equal the org id " + requestContext.getFirstOrgId(connection) + " of the first org and will be ignored, as we currently only support push notifications settings in the first org.");
            orgID = requestContext.getFirstOrgId(connection);
        }

        try {
            PushNotiSettingsDao loader = new PushNotiSettingsDao(requestContext, null);
            PushNotiSettings pushNotiSettings = loader.load(orgID, connection);

            // The mac flag picks the Mac or the iOS credential set. With Java older than 11, or
            // with no stored credential for that platform, the sender is set to null, which
            // disables delivery for later enqueue and run calls.
            if (mac) {
                if (JavaVersion.getMajorVersion() < 11) {
                    Logger.debug("Push Notifications for Apple Devices requires Java 11: Push Notifications for Mac are disabled.");
                    sender = null;
                } else if (pushNotiSettings.getMacCredential() == null) {
                    Logger.debug("Loaded Mac Push Notification Settings from DB: Push Notifications for Mac are disabled.");
                    sender = null;
                } else {
                    // A new sender is built on every successful reload. Its final argument is true
                    // here and false in the iOS branch, mirroring the mac flag.
                    sender = new ApnsSender(
                            pushNotiSettings.getMacHost(),
                            pushNotiSettings.getMacPort(),
                            pushNotiSettings.getMacCredential(),
                            pushNotiSettings.getMacCredentialSecret(),
                            pushNotiSettings.getMacTopic(),
                            true);
                    Logger.debug("Loaded Mac Push Notification Settings from DB: Push Notifications for Mac are enabled.");
                }
            } else {
                if (JavaVersion.getMajorVersion() < 11) {
                    Logger.debug("Push Notifications for Apple Devices requires Java 11: Push Notifications for iOS are disabled.");
                    sender = null;
                } else if (pushNotiSettings.getIosCredential() == null) {
                    Logger.debug("Loaded iOS Push Notification Settings from DB: Push Notifications for iOS are disabled.");
                    sender = null;
                } else {
                    sender = new ApnsSender(
                            pushNotiSettings.getIosHost(),
                            pushNotiSettings.getIosPort(),
                            pushNotiSettings.getIosCredential(),
                            pushNotiSettings.getIosCredentialSecret(),
                            pushNotiSettings.getIosTopic(),
                            false);
                    Logger.debug("Loaded iOS Push Notification Settings from DB: Push Notifications for iOS are enabled.");
                }
            }
        } catch (Exception ex) {
            Logger.error(ex, "Getting push notification settings from db failed");
        }
    }
}
