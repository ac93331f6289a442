// Stand-in for the RLM licence manager's client, written from its callers in sblicense; the real
// client jar replaces this folder. It stands for a licence server that refuses every checkout.
package com.reprisesoftware.rlm;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.Vector;

public class RlmHandle {

    final String path;

    /**
     * Keeps the licence path; the stand-in has no use for the other two arguments.
     */
    public RlmHandle(String path, String arg1, String arg2) throws RlmException {
        this.path = path;
    }

    /**
     * This machine's host IDs: the hardware addresses of its network interfaces, as hex. The
     * stand-in does not tell the types apart.
     */
    public String[] getAllHostIDs(int type) {
        List<String> ids = new ArrayList<>();
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = ni.getHardwareAddress();
                if (mac != null && mac.length > 0) {
                    ids.add(HexFormat.of().formatHex(mac));
                }
            }
        } catch (SocketException e) {
            // no interfaces could be read, so no host IDs are known
        }
        return ids.toArray(new String[0]);
    }

    /**
     * A refusing server offers no product.
     */
    public Vector<RlmAvailableProduct> getAvailableProducts(String product, String version) {
        return new Vector<>();
    }

    public void close() {
        // nothing to release
    }
}
