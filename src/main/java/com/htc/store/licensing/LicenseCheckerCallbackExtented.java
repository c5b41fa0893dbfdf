package com.htc.store.licensing;

/**
 * A LicenseCheckerCallback that also receives the licence data when the licence is allowed.
 */
public interface LicenseCheckerCallbackExtented extends LicenseCheckerCallback {

    /**
     * LicenseChecker calls this in place of allow() when the callback implements this interface.
     */
    void allow(ResponseData data);
}
