/*
 * Holds one process-wide RLM licence checkout for the product and version supplied by a
 * SbugsLicenseHandler, and exposes its properties through static methods. initLicense must run
 * first: it creates the singleton and checks out the licence, looking for .lic files in the
 * program-data directory and then the working directory, and optionally checks out a "support"
 * licence whose customer must match. The static accessors go through getInstance and read the
 * licence directly, so they need a successful checkout. checkRLMlicense is polled to track server
 * heartbeats and reconnect after the handler's timeout, and checkExit checks the licence in and
 * closes the handle.
 */
package com.valdetix.sblicense;

import com.reprisesoftware.rlm.RlmAvailableProduct;
import com.reprisesoftware.rlm.RlmException;
import com.reprisesoftware.rlm.RlmHandle;
import com.reprisesoftware.rlm.RlmLicense;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

public class SbugsLicense {

    private static final Logger LOGGER = Logger.getLogger(SbugsLicense.class.getName());

    public static final String LIC_FAIL_STRING = "StrataBugs licence no longer available.";

    /**
     * Number of tokens requested in each checkout, for both the product and the support licence.
     */
    private static final int COUNT = 1;


    private final SbugsLicenseHandler handler;


    /**
     * Opened by getRlmLicence with the discovered licence path; closed and cleared by
     * checkInstanceExit.
     */
    private RlmHandle rlmHandle;

    /**
     * Replaced on each successful checkout and cleared by checkInstanceExit; the static accessors
     * read it without a check, so they need a successful initLicense and must not run after
     * checkExit.
     */
    private RlmLicense license;

    /**
     * Set once a server name is seen in checkInstanceRLMlicence and never cleared; only served
     * licences get the missed-heartbeat grace period.
     */
    private boolean licenseIsServed = false;

    /**
     * Time of the first missed heartbeat in the current run of failures; null while health is
     * good.
     */
    private Date licenseBeatfailure;



	/**
	 * Stays "Unsupported" unless a support licence is checked out whose version is at least the
	 * handler's support version.
	 */
	private String supportLevel = "Unsupported";

    /**
     * Null until initLicense runs; checkExit returns early in that case, while the other static
     * methods call through it directly.
     */
    private static SbugsLicense sbugsLicense;

    private SbugsLicense(  SbugsLicenseHandler  h) {
        handler = h;
    }

    public static SbugsLicense getInstance( ) {
        return sbugsLicense;
    }

    public static void initLicense(  SbugsLicenseHandler  h) {
        sbugsLicense = new SbugsLicense(  h);
        sbugsLicense.getRlmLicence();
    }

    /**
     * A product checkout RlmException is passed to handleLicenseServerError with the machine's
     * host IDs, and the loop then retries, after an exit request if the handler returns false; a
     * successful checkout leaves through the break.
     */
    private void getRlmLicence() {

        int tries = 0;
        // Up to three attempts, counted by the loop test.
        do {
            try {
                LOGGER.info("Getting RLM handle ...");
                boolean hasRLMLicense = false;

                // RLM_LICENSE takes priority over VALDETIX_LICENSE; either one marks a licence
                // as found, but the directory checks below can clear that mark again.
                String rlmLicenseServer = System.getenv("RLM_LICENSE");
                if (rlmLicenseServer == null) {
                    rlmLicenseServer = System.getenv("VALDETIX_LICENSE");
                }
                if (rlmLicenseServer == null) {
                    LOGGER.info("No environment variable for RLM License Server found");
                } else {
                    LOGGER.log(Level.INFO, "Environment variable for RLM License Server found: {0}", rlmLicenseServer);
                    hasRLMLicense = true;
                }

                // Stays empty when neither directory holds a .lic file; otherwise it names the
                // directory where one was found.
                String rlmLicensePath = "";// default value

                String libraryPath = getProgramDataPath();
                String localPath = ".";
                // Falls back to "." when the canonical path cannot be resolved, after reporting
                // the error.
                try {
                    localPath = new File(".").getCanonicalPath();
                } catch (IOException e) {
                    handler.showError("Unable to obtain current working directory: " + e.getMessage());
                }

                // The program-data directory is searched first, and the working directory only if
                // that search finds nothing.
                if (Files.exists(Paths.get(libraryPath))) {
                    LOGGER.log(Level.INFO, "Checking for license files in Library path: {0}", libraryPath);

                    hasRLMLicense = checkForLicenseFiles(libraryPath);
                    if (hasRLMLicense) {
                        rlmLicensePath = libraryPath;
                    }
                }
                // hasRLMLicense is still true from the environment variable only when the
                // program-data directory is missing, and then the working directory is not
                // searched.
                if (!hasRLMLicense) {
                    LOGGER.log(Level.INFO, "Checking for license in current directory: {0}", localPath);
                    hasRLMLicense = checkForLicenseFiles(localPath);
                    if (hasRLMLicense) {
                        // The relative "." is passed rather than the canonical localPath, which is
                        // only logged.
                        rlmLicensePath = ".";
                    }
                }

                rlmHandle = new RlmHandle(rlmLicensePath, "", "");
                if (rlmHandle == null) {
                    handler.printInfo("Null handle returned from RLMHandle");
                    handler.forceSystemExit(-1);
                }

            } catch (UnsatisfiedLinkError e) {
                handler.showError("Cannot load RLM library: " + e.getMessage());
                handler.forceSystemExit(-1);
            } catch (RlmException e) {
                handler.showError("Error fetching licence handle: " + e.getMessage());
                handler.forceSystemExit(-1);
            }
            try {
                // An RlmException from this checkout goes to the host-ID reporting below, not to
                // the outer handlers above.
                license = new RlmLicense(rlmHandle, handler.getProduct(), handler.getVersion(), COUNT);

				handler.printInfo("License expiration date: " + license.getExpiration());
				handler.printInfo("Maximum share: " + license.getMaxShare());
                handler.printInfo("License is roaming: " + license.isRoaming());
                handler.printInfo("Licence host: " + license.getHostID());
                handler.printInfo("Licence file path: " + license.getLFPath());

				// The support checkout is optional: an RlmException or a non-numeric version is
				// only logged, and supportLevel keeps its value.
				if ( handler.getSupportVersion() != null ) {
					try {
						RlmLicense supportLicense = new RlmLicense(rlmHandle, "support", handler.getSupportVersion(), COUNT);
						// A customer mismatch between the product and support licences requests
						// exit code 1.
						if ( !license.getCustomer().equals(supportLicense.getCustomer()) ) {
							String msg = "Error in licence file: 'support' customer does not match 'stratabugs' customer";
                            handler.showError(msg);
                            handler.forceSystemExit(1);
						}
						// Versions are compared as integers. For example, a required "3" with a
						// licence version "5" sets supportLevel to "5", while a licence version
						// "2" leaves it unchanged.
						if( Integer.parseInt(handler.getSupportVersion()) <= Integer.parseInt(supportLicense.getVersion()) ) {
                            supportLevel = supportLicense.getVersion();
                        }
	                	handler.printInfo("Support: " + supportLicense.getVersion());
					} catch (RlmException|NumberFormatException e) {
						LOGGER.log(Level.INFO, "Error getting support licence:", e);
					}
				}

			} catch (RlmException e) {
                String hostID = "";

                // collect the host IDs of this machine so they can be reported to the user
                String[] hostIDs = rlmHandle.getAllHostIDs(1);
                for (String s : hostIDs) {
                    hostID += s;
                    hostID += " ";
                }
                hostIDs = rlmHandle.getAllHostIDs(3);
                if (hostID.length() > 0) {
                    hostID += "/ ";
                }
                for (String s : hostIDs) {
                    hostID += s;
                    hostID += " ";
                }
                if ( ! handler.handleLicenseServerError(e, hostID) ) {
                	handler.forceSystemExit(1);
                }
                // Goes straight to the loop test, so the whole discovery and checkout runs again
                // while tries allows it.
                continue;
            }
            break;
        } while(tries++ < 2);
    }

    /**
     * Checks that the licence is still held, tolerating missed server checks for up to the
     * handler's maximum timeout before trying to reconnect.
     * 
     * @return true if a licence is present.
     */
    public static boolean checkRLMlicense() {
        return getInstance().checkInstanceRLMlicence();
    }

    /**
     * Check to see if there are any licence files available in a directory
     * 
     * @param path the directory to check for files
     * @return true if any files suffixed .lic are present
     */
    private boolean checkForLicenseFiles(String path) {
        FileFilter licenseFileFilter = new FileFilter() {

            @Override
            public boolean accept(File file) {
                // endsWith is case-sensitive, so a file named "a.LIC" is not counted.
                return file.getName().endsWith(".lic");
            }
        };

        File directory = new File(path);

        File[] files = directory.listFiles(licenseFileFilter);
        for (File f : files) {
            LOGGER.log(Level.INFO, "Found license file: {0}", f.getName());
        }

        return files.length != 0;
    }

    /**
     * Mac uses the user's Application Support folder; every other system uses PROGRAMDATA, which
     * becomes "null\ValdeTix" when that variable is unset.
     */
    public static String getProgramDataPath() {
        String path;
        if (System.getProperty("os.name").startsWith("Mac")) {
            path = System.getProperty("user.home") + "/Library/Application Support/ValdeTix";
        } else {
            path = System.getenv("PROGRAMDATA") + "\\ValdeTix";
        }

        return path;
    }

    /**
     * Returns true while getAttrHealth is zero. A served licence also returns true during the
     * grace period and after a reconnection attempt. A licence that is not served returns false on
     * bad health, and any RlmException is reported and returns false.
     */
    private boolean checkInstanceRLMlicence() {

        try {
            // if the licence is served
            if (license.getServer() != null && !license.getServer().isEmpty()) {
                if ( ! licenseIsServed ) {
                    handler.printInfo("License server: " + license.getServer());
                }
                licenseIsServed = true;
            }
            if (license.getAttrHealth() == 0) {
                // Clearing the timer means a later miss starts a fresh grace period.
                licenseBeatfailure = null;
                return true;
            }

            if (!licenseIsServed) {
                return false;
            }

            // possibly a transient failure to contact the server
            // or a sleeping server
            if (licenseBeatfailure == null) {
                licenseBeatfailure = new Date();
                // Later checks compare this first-miss time with now minus getLicenseMaxTimeout
                // seconds. With a timeout of 60, reconnection happens on the first check more than
                // 60 s after this miss.
                handler.printInfo("Missed licence check from server at: " + licenseBeatfailure);
            } else if (licenseBeatfailure.getTime() < (System.currentTimeMillis() - (handler.getLicenseMaxTimeout() * 1000L))) {
                // try for a reconnection
                licenseBeatfailure = null;
                // The old licence is checked in before getRlmLicence replaces both rlmHandle and
                // license with a new checkout.
                license.checkin();
                getRlmLicence();
            } else {
                // still within the timeout, just report the missed check
                handler.printInfo("Missed further licence check from server at: " + new Date());
            }
            // Also returns true after a reconnection, without reading the new licence's health.
            return true;

        } catch (RlmException rlmx) {
            handler.showInfo("Exception when checking RLM licence: " + rlmx.toString());
            LOGGER.log(Level.WARNING, "Exception when checking RLM licence", rlmx);
            return false;
        }
    }

    public static void checkExit() {
        if (getInstance() == null) {
            return;
        }
        getInstance().checkInstanceExit();
    }


    /**
     * Nulling both fields makes a repeated call do nothing.
     */
    private void checkInstanceExit() {
        if (license != null) {
            license.checkin();
            license = null;
        }
        if (rlmHandle != null) {
            rlmHandle.close();
            rlmHandle = null;
        }
    }

    /**
     * Checks to see if this licence is close to expiry. Close to expiry is more than 0 days
     * remaining, but less than 30 days remaining
     * 
     * @return True if 30 > days to expiry > 0
     */
    public static boolean isCloseToExpiry() {
        return getInstance().license.daysToExpiration() > 0 && getInstance().license.daysToExpiration() < 30;
    }

    /**
     * @return Number of days until expiry as reported by RLM
     */
    public static int getDaysToExpiration() {
        return getInstance().license.daysToExpiration();
    }

    public static String getExpiration() {
        return getInstance().license.getExpiration();
    }

    public static String getSupportLevel() {
        return getInstance().supportLevel;
    }

    public static boolean isRoaming() {
        return getInstance().license.isRoaming();
    }

    /**
     * All three conditions must hold: a positive maximum roam, a positive roam count, and the
     * issuer "user_roam" in any letter case.
     */
    public static boolean canRoam() {
        return getInstance().license.getMaxRoam() > 0 &&
                getInstance().license.getMaxRoamCount() > 0 &&
                getInstance().license.getIssuer().equalsIgnoreCase("user_roam");
    }

    /**
     * Reads only the first available product for the handler's product and version; a null or
     * empty list raises LicenseException.
     */
    public static int getMaxRoamDays() throws LicenseException {
        Vector availableProducts = getInstance().rlmHandle.getAvailableProducts(getInstance().handler.getProduct(), getInstance().handler.getVersion());

        if (availableProducts == null || availableProducts.isEmpty()) {
            throw new LicenseException("Cannot find roaming license");
        }
        RlmAvailableProduct rlmProduct = (RlmAvailableProduct) availableProducts.get(0);
        return rlmProduct.getMaxRoam();

    }

    public static String getCustomer() {
        return getInstance().license.getCustomer();
    }

    public static boolean isDemoLicense() {
        int type = getInstance().license.getType();
        switch (type) {
            case 2:
            case 4:
                return true;
            default:
                return false;
        }
    }

    /**
     * Host IDs starting with "SENTINEL" map to "dongle" and an empty one to "server"; any other ID
     * is returned unchanged.
     */
    public static String getHostType() {
        String hostID = getInstance().license.getHostID();
        if (hostID.startsWith("SENTINEL")) {
            hostID = "dongle";
        } else if (hostID.isEmpty()) {
            hostID = "server";
        }
        return hostID;
    }

    /**
     * Checks the licence in, then starts a separate process with RLM_ROAM set, and does not wait
     * for it to finish. The installed executable is used only when PROGRAMFILES is set, occurs in
     * the jar path and StrataBugs.exe exists under it; otherwise the jar runs on the bundled jre.
     */
    public static void roamLicense(String nDays, File jarFilePath) throws IOException {
        getInstance().license.checkin();

        String[] commands = null;
        // Two cases - desktop or jar
        if (System.getenv("PROGRAMFILES") != null && jarFilePath.getPath().contains(System.getenv("PROGRAMFILES"))) { // desktop
            File installedAppFile = new File(System.getenv("PROGRAMFILES") + File.separator + "StrataBugs" + File.separator + "StrataBugs.exe");
            if (installedAppFile.exists()) {
                commands = new String[]{installedAppFile.getPath()};
            }
        }

        // roaming from the jar file
        if (commands == null) { // Not desktop
            // Use the java runtime from the jre folder next to the jar
            String installRoot = jarFilePath.getParent();

            // Returning here leaves the licence checked in, and no process is started.
            if (!new File(installRoot + File.separator + "jre").exists()) {
                String msg = "Cannot find java runtime folder (jre). Licence not checked in/out";
                JOptionPane.showMessageDialog(null, msg);
                LOGGER.log(Level.WARNING, msg);
                return;
            }

            // -cp gives only the jar's file name, so it resolves against the child's working
            // directory, which ProcessBuilder takes from this process by default.
            commands = new String[]{installRoot + File.separator + "jre" + File.separator + "bin" + File.separator + "java", "-cp", jarFilePath.getName(),
                    "jsbugs.userconnect.DialogRLMRoamExec"};
        }

        ProcessBuilder pb = new ProcessBuilder(commands);
        Map<String, String> env = pb.environment();
        // nDays is passed unchanged, in the child's copy of this process's environment.
        env.put("RLM_ROAM", nDays);
        Process process = pb.start();
        LOGGER.log(Level.CONFIG, "Process info: " + process.info().toString());

    }


    // Parses the digits that directly follow jarFileRoot in the file name.
    private static int parseJarFileVersion(File f, String jarFileRoot) {
        int localJarVersion = 0;
        // For example, the name "app12.jar" with root "app" leaves "12.jar", and the loop stops at
        // '.' and parses 12.
        String appJarVersionStrg = f.getName().substring(jarFileRoot.length());
        for (int i = 0; i < appJarVersionStrg.length(); i++) {
            if (!Character.isDigit(appJarVersionStrg.charAt(i))) {
                appJarVersionStrg = appJarVersionStrg.substring(0, i);
                try {
                    // With no digit right after the root, as in "app.jar", the string is empty,
                    // parseInt fails and 0 is returned.
                    localJarVersion = Integer.parseInt(appJarVersionStrg);
                } catch (NumberFormatException e) {
                    LOGGER.log(Level.INFO, "Can't parse installed application version string: {0}", appJarVersionStrg);
                }
                break;
            }
        }
        return localJarVersion;
    }

}
