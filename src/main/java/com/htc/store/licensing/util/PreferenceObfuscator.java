package com.htc.store.licensing.util;

import android.content.SharedPreferences;
import android.util.Log;

import java.security.GeneralSecurityException;

/**
 * SharedPreferences whose values are stored encrypted by an AESObfuscator. Writes are collected
 * until commit.
 */
public class PreferenceObfuscator {

    private static final String TAG = "PreferenceObfuscator";

    private final SharedPreferences mPreferences;
    private final AESObfuscator mObfuscator;
    private SharedPreferences.Editor mEditor;

    public PreferenceObfuscator(SharedPreferences sp, AESObfuscator o) {
        mPreferences = sp;
        mObfuscator = o;
    }

    public void putString(String key, String value) {
        if (mEditor == null) {
            mEditor = mPreferences.edit();
        }
        // The key goes into the ciphertext and is checked on read, so a value copied under another
        // key reads back as defValue.
        mEditor.putString(key, mObfuscator.obfuscate(value, key));
    }

    /**
     * A value that is missing, or can't be read back, gives defValue.
     */
    public String getString(String key, String defValue) {
        String value = mPreferences.getString(key, null);
        if (value == null) {
            return defValue;
        }
        try {
            return mObfuscator.unobfuscate(value, key);
        } catch (GeneralSecurityException e) {
            Log.w(TAG, "Validation error while reading preference: " + key);
            return defValue;
        }
    }

    public void commit() {
        if (mEditor != null) {
            // Resetting the editor makes the next put open a fresh one.
            mEditor.commit();
            mEditor = null;
        }
    }
}
