/*
 * Common base for queued push requests, naming the target by its ID and device index. The attempt
 * count starts at 0 and changes only through setAttempts; ApplePushQueue copies it into each
 * notification it builds.
 */
package welroren.secsignerext;

import welroren.mobile.bo.SecSignID;

public abstract class PushRequest {

    private SecSignID secSignId;
    private long mobileDeviceIndex;
    private int attempts;

    protected PushRequest(SecSignID secSignId, long mobileDeviceIndex) {
        this.secSignId = secSignId;
        this.mobileDeviceIndex = mobileDeviceIndex;
    }

    public SecSignID getSecSignId() {
        return secSignId;
    }

    public long getMobileDeviceIndex() {
        return mobileDeviceIndex;
    }

    public int getAttempts() {
        return attempts;
    }

    public void setAttempts(int attempts) {
        this.attempts = attempts;
    }
}
