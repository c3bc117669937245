/*
 * Stores strings in named SharedPreferences files with both key and value encrypted through
 * CryptoUtil: keys under FixedKeyProvider.getKey and values under getAltKey. Reads, removals and
 * clears take plain keys and encrypt them first. A lookup finds its entry only if encryptKey
 * returns the same text for a key as it did when the entry was written.
 */
package com.welvelia.android.device;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SecurePrefs {
    private static final Logger log = LoggerFactory.getLogger(SecurePrefs.class);

    protected static String encryptKey(String key) {
        return encrypt(FixedKeyProvider.getKey(), key);
    }

    protected static String encrypt(String cryptKey, String string) {

        // A missing key or null input yields null, and empty input yields "" without touching the
        // cipher. Any exception from CryptoUtil also yields null.
        if (cryptKey == null || cryptKey.length() <= 0)
            return null;
        if (string == null)
            return null;
        if (string.length() <= 0)
            return "";

        try {
            return CryptoUtil.encryptString(cryptKey, string);
        } catch (Exception e) {
            return null;
        }
    }

    @SuppressLint("CommitPrefEdits")
    protected static void putString(Context ctx, String filename, String key, String value) {
        final SharedPreferences prefs = ctx.getSharedPreferences(filename, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        final SharedPreferences.Editor editor = prefs.edit();
        // A null value encrypts to null, and SharedPreferences treats putString with null as
        // removing that key.
        editor.putString(encryptKey(key), encryptAltKey(value));
        // apply() writes to disk in the background, while the *Commit variants below call commit()
        // and wait for the write.
        editor.apply();
    }


    @SuppressLint("CommitPrefEdits")
    protected static void removeKeys(Context ctx, String filename, String... keys) {
        final SharedPreferences prefs = ctx.getSharedPreferences(filename, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        final SharedPreferences.Editor editor = prefs.edit();
        for (String key : keys) {
            editor.remove(encryptKey(key));
        }

        editor.apply();
    }

    protected static String getString(Context ctx, String filename, String key, String defValue) {
        final SharedPreferences prefs = ctx.getSharedPreferences(filename, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        // The null default tells a missing entry from a present one, and only a present entry is
        // decrypted. If decryption fails, the method returns null, not defValue.
        String result = prefs.getString(encryptKey(key), null);
        if (result != null)
            return decryptAltKey(result);

        return defValue;
    }

    protected static String encryptAltKey(String string) {
        return encrypt(FixedKeyProvider.getAltKey(), string);
    }

    protected static String decrypt(String keyString, String string) {

        // An empty stored string maps back to "", which matches encrypt storing empty input as "".
        if (keyString == null || keyString.length() <= 0)
            return null;
        if (string == null)
            return null;
        if (string.length() <= 0)
            return "";

        try {
            return CryptoUtil.decryptString(keyString, string);
        } catch (Exception e) {
            return null;
        }
    }

    @SuppressLint("CommitPrefEdits")
    protected static void clearPrefs(Context ctx, String filename) {
        final SharedPreferences prefs = ctx.getSharedPreferences(filename, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        final SharedPreferences.Editor editor = prefs.edit();
        // clear() removes every entry in the file, including ids that DeviceIds and InstallationId
        // stored there, but their static caches keep their values.
        editor.clear();
        editor.apply();
    }

    @SuppressLint("MethodWrapperRequired")
    protected static void removeKeysCommit(Context ctx, String filename, String... keys) {
        final SharedPreferences prefs = ctx.getSharedPreferences(filename, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        final SharedPreferences.Editor editor = prefs.edit();
        for (String key : keys) {
            editor.remove(encryptKey(key));
        }

        // commit() blocks until the write finishes, and the success flag it returns is ignored.
        editor.commit();
    }

    protected static String decryptAltKey(String string) {
        return decrypt(FixedKeyProvider.getAltKey(), string);
    }

    @SuppressLint("MethodWrapperRequired")
    protected static void clearPrefsCommit(Context ctx, String filename) {
        final SharedPreferences prefs = ctx.getSharedPreferences(filename, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.commit();
    }
}
