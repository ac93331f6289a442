/*
 * Drives SbugsLicense through a recording host handler against an RLM client that refuses every
 * checkout, so the tests pin what happens when no licence can be obtained. The handler is told of
 * the server error along with the machine's host IDs, and an exit or a retry follows its answer.
 * After that, later queries fail or report no support. Each test calls initLicense with a fresh
 * handler, and the assertions read that handler, so the calls must reach the latest one.
 */
package com.valdetix.sblicense;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.reprisesoftware.rlm.RlmException;
import com.reprisesoftware.rlm.RlmHandle;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Runs SbugsLicense as a host application does, against the stand-in RLM client, which refuses
 * every checkout.
 */
class SbugsLicenseTest {

    /**
     * Records what SbugsLicense asks of the host; forceSystemExit records the code instead of
     * exiting.
     */
    static class RecordingHandler implements SbugsLicenseHandler {
        final boolean retry;
        final List<Exception> errors = new ArrayList<>();
        final List<String> hostIDs = new ArrayList<>();
        final List<Integer> exits = new ArrayList<>();

        RecordingHandler(boolean retry) {
            this.retry = retry;
        }

        public String getProduct() { return "testprod"; }
        public String getVersion() { return "1.0"; }
        public long getLicenseMaxTimeout() { return 60; }
        public String getSupportVersion() { return null; }
        public void showError(String msg) { }
        public void showInfo(String msg) { }
        public void printInfo(String msg) { }
        public void handleMissingLicense() { }

        public boolean handleLicenseServerError(Exception e, String hostID) {
            errors.add(e);
            hostIDs.add(hostID);
            // The returned flag tells SbugsLicense whether to try the checkout again after a
            // server error.
            return retry;
        }

        public void forceSystemExit(int exitCode) {
            // Recording the code instead of exiting keeps the JVM alive, so the test can assert
            // which code was requested.
            exits.add(exitCode);
        }
    }

    @Test
    void refusedStartupCheckoutReportsHostIDsThenExitsOrRetriesThreeTimes() throws RlmException {
        // Builds the expected host ID text the same way: type 1 IDs each followed by a space, then
        // "/ " if any were found, then type 3 IDs; for IDs a and b of both types this gives "a b /
        // a b ".
        RlmHandle handle = new RlmHandle("", "", "");
        String expected = "";
        for (String s : handle.getAllHostIDs(1)) {
            expected += s + " ";
        }
        if (!expected.isEmpty()) {
            expected += "/ ";
        }
        for (String s : handle.getAllHostIDs(3)) {
            expected += s + " ";
        }

        RecordingHandler giveUp = new RecordingHandler(false);
        SbugsLicense.initLicense(giveUp);
        assertInstanceOf(RlmException.class, giveUp.errors.get(0));
        assertEquals(expected, giveUp.hostIDs.get(0));
        assertEquals(1, giveUp.exits.get(0));

        RecordingHandler retry = new RecordingHandler(true);
        // A handler that always retries sees three errors and no exit, so the attempts stop at
        // three.
        SbugsLicense.initLicense(retry);
        assertEquals(3, retry.errors.size());
        assertTrue(retry.exits.isEmpty());
    }

    @Test
    void afterRefusedCheckoutNoLicenceIsHeld() {
        SbugsLicense.initLicense(new RecordingHandler(true));

        assertEquals("Unsupported", SbugsLicense.getSupportLevel());
        LicenseException roam = assertThrows(LicenseException.class, SbugsLicense::getMaxRoamDays);
        assertEquals("Cannot find roaming license", roam.getMessage());

        // With no licence held these three throw NullPointerException, while checkExit may be
        // called twice without throwing.
        assertThrows(NullPointerException.class, SbugsLicense::checkRLMlicense);
        assertThrows(NullPointerException.class, SbugsLicense::isCloseToExpiry);
        assertThrows(NullPointerException.class, () -> SbugsLicense.roamLicense("3", new File("app.jar")));

        assertDoesNotThrow(SbugsLicense::checkExit);
        assertDoesNotThrow(SbugsLicense::checkExit);
    }

    @Test
    void programDataPathDependsOnTheSystem() {
        String osName = System.getProperty("os.name");
        try {
            System.setProperty("os.name", "Mac OS X");
            assertEquals(System.getProperty("user.home") + "/Library/Application Support/ValdeTix",
                    SbugsLicense.getProgramDataPath());
            // Linux takes the PROGRAMDATA form; if that variable is unset the expected text starts
            // with "null". The finally block restores os.name for later tests.
            System.setProperty("os.name", "Linux");
            assertEquals(System.getenv("PROGRAMDATA") + "\\ValdeTix", SbugsLicense.getProgramDataPath());
        } finally {
            System.setProperty("os.name", osName);
        }
    }
}
