package com.htc.store.licensing;

/**
 * Result of LicenseChecker.checkAccess. deny and applicationError take the codes of
 * LicenseCheckerPolling.
 */
public interface LicenseCheckerCallback {

    /**
     * An extended callback gets allow(ResponseData) from LicenseChecker instead of this.
     */
    void allow();

    void deny(int reason);

    void applicationError(int errorCode);
}
