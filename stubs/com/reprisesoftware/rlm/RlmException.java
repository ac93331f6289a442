// Stand-in for the RLM licence manager's client, written from its callers in sblicense; the real
// client jar replaces this folder.
package com.reprisesoftware.rlm;

public class RlmException extends Exception {
    public RlmException(String msg) {
        super(msg);
    }
}
