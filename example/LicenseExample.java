/*
 * Runs the licence lifecycle from the console for the product and version named on the command
 * line. main builds this handler and passes it to SbugsLicense.initLicense, then asks
 * checkRLMlicense whether a licence is held, reports a missing one, and finally calls checkExit.
 * While these calls run, the handler answers SbugsLicense's questions with the fixed values below
 * and writes its messages to standard output and standard error.
 */
import com.valdetix.sblicense.SbugsLicense;
import com.valdetix.sblicense.SbugsLicenseHandler;

/**
 * The host application's part on the console: checks out the licence for a product and version,
 * checks it is held, then releases it.
 * Run from the project's root after the build:
 * java -cp target/classes example/LicenseExample.java PRODUCT VERSION
 */
public class LicenseExample implements SbugsLicenseHandler {

    private final String product;
    private final String version;

    LicenseExample(String product, String version) {
        this.product = product;
        this.version = version;
    }

    public static void main(String[] args) {
        // Both arguments are required, and exit code 2 marks a usage error.
        if (args.length < 2) {
            System.err.println("usage: java -cp target/classes example/LicenseExample.java PRODUCT VERSION");
            System.exit(2);
        }
        LicenseExample handler = new LicenseExample(args[0], args[1]);
        SbugsLicense.initLicense(handler);
        if (!SbugsLicense.checkRLMlicense()) {
            handler.handleMissingLicense();
        }
        SbugsLicense.checkExit();
    }

    @Override
    public String getProduct() {
        return product;
    }

    @Override
    public String getVersion() {
        return version;
    }

    @Override
    public long getLicenseMaxTimeout() {
        return 300;
    }

    @Override
    public String getSupportVersion() {
        return null;
    }

    @Override
    public void showError(String msg) {
        System.err.println(msg);
    }

    @Override
    public void showInfo(String msg) {
        System.out.println(msg);
    }

    @Override
    public void printInfo(String msg) {
        System.out.println(msg);
    }

    @Override
    public boolean handleLicenseServerError(Exception e, String hostID) {
        System.err.println("Licence server error: " + e.getMessage());
        System.err.println("Host IDs of this machine: " + hostID);
        // Returning false declines a retry, which the tests show makes SbugsLicense request exit
        // code 1.
        return false;
    }

    @Override
    public void handleMissingLicense() {
        showError(SbugsLicense.LIC_FAIL_STRING);
    }

    @Override
    public void forceSystemExit(int exitCode) {
        // checkExit runs before the JVM stops, so its exit work is not skipped.
        SbugsLicense.checkExit();
        System.exit(exitCode);
    }
}
