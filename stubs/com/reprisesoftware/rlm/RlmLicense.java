// Stand-in for the RLM licence manager's client, written from its callers in sblicense; the real
// client jar replaces this folder. It stands for a licence server that refuses every checkout, so
// no RlmLicense is ever made and its other members are never reached.
package com.reprisesoftware.rlm;

public class RlmLicense {

    private static final String NONE = "the stand-in grants no licence";

    /**
     * Always throws here; the real client's constructor checks the licence out and throws
     * RlmException only when it is refused.
     */
    public RlmLicense(RlmHandle handle, String product, String version, int count) throws RlmException {
        throw new RlmException("Licence for " + product + " version " + version
                + " refused (licence path: \"" + handle.path + "\")");
    }

    public String getExpiration() {
        throw new IllegalStateException(NONE);
    }

    public int getMaxShare() {
        throw new IllegalStateException(NONE);
    }

    public boolean isRoaming() {
        throw new IllegalStateException(NONE);
    }

    public String getHostID() {
        throw new IllegalStateException(NONE);
    }

    public String getLFPath() {
        throw new IllegalStateException(NONE);
    }

    public String getCustomer() {
        throw new IllegalStateException(NONE);
    }

    public String getVersion() {
        throw new IllegalStateException(NONE);
    }

    public String getServer() {
        throw new IllegalStateException(NONE);
    }

    public int getAttrHealth() throws RlmException {
        throw new IllegalStateException(NONE);
    }

    public int daysToExpiration() {
        throw new IllegalStateException(NONE);
    }

    public int getMaxRoam() {
        throw new IllegalStateException(NONE);
    }

    public int getMaxRoamCount() {
        throw new IllegalStateException(NONE);
    }

    public String getIssuer() {
        throw new IllegalStateException(NONE);
    }

    public int getType() {
        throw new IllegalStateException(NONE);
    }

    public void checkin() {
        throw new IllegalStateException(NONE);
    }
}
