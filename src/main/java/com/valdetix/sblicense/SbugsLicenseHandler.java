/*
 * Callback interface through which SbugsLicense gets the product, version, support version and
 * timeout it checks against, and reports messages, server errors and exit requests.
 */
package com.valdetix.sblicense;

public interface SbugsLicenseHandler {

    String getProduct();

    String getVersion();

    long getLicenseMaxTimeout();

    String getSupportVersion();

    void showError( String msg);

    void showInfo( String msg);

    void printInfo( String msg);

    boolean handleLicenseServerError( Exception e, String hostID);

    void handleMissingLicense();

    void forceSystemExit(int exitCode);


}
