// Stand-in for the RLM licence manager's client, written from its callers in sblicense; the real
// client jar replaces this folder. Its handle offers no product, so none is ever made.
package com.reprisesoftware.rlm;

public class RlmAvailableProduct {

    public int getMaxRoam() {
        throw new IllegalStateException("the stand-in offers no product");
    }
}
