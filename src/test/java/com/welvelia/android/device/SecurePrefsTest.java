/*
 * Robolectric tests of DeviceIds and PrefsHelper as the SettingsStore uses them. Before each test
 * ANDROID_ID is set and the DeviceIds cache reset, so the id is always read afresh. They check
 * three things. The login round-trips while the persistent file holds neither it nor its key name.
 * A secure value bound to another device falls back to the default. A stored id that differs from
 * ANDROID_ID is refused, erased and rebuilt.
 */
package com.welvelia.android.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.provider.Settings;

import com.welvelia.android.homescope.HomescopeApplication;
import com.welvelia.android.homescope.command.SettingsStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Device ids and the secure preferences bound to them, as the application's settings store keeps them. */
@RunWith(RobolectricTestRunner.class)
public class SecurePrefsTest {

    private HomescopeApplication app;

    @Before
    public void freshDevice() {
        app = (HomescopeApplication) RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // Without the reset, an id cached by an earlier test would be returned.
        DeviceIds.resetCache(app);
    }

    @Test
    public void theSettingsStoreKeepsTheLoginEncryptedAndReadsItBack() throws Exception {
        SettingsStore settings = app.getSettingsStore();

        settings.setLogin("alice@example.net");

        assertEquals("alice@example.net", settings.getLogin());
        String file = app.getSharedPreferences("com.welvelia.android.prefs.persistent", Context.MODE_PRIVATE).getAll().toString();
        assertFalse(file, file.contains("alice") || file.contains("homecommande"));
        assertEquals("a1b2c3d4e5f60718", DeviceIds.getDeviceId(app));
    }

    @Test
    public void aSecureValueBoundToAnotherDeviceIsNotReturned() {
        PrefsHelper.setSecurePrefs(app, "homecommande.password", "s3cret");
        assertEquals("s3cret", PrefsHelper.getSecurePrefs(app, "homecommande.password", "none"));

        // Overwriting the value's "_dId" entry binds it to another device, so the read gives the
        // default instead.
        PrefsHelper.setPersistentString(app, "homecommande.password_dId", "another-device");

        assertEquals("none", PrefsHelper.getSecurePrefs(app, "homecommande.password", "none"));
    }

    @Test
    public void aChangedAndroidIdIsRefusedAsSpoofedAndTheIdsAreRebuilt() throws Exception {
        assertEquals("a1b2c3d4e5f60718", DeviceIds.getDeviceId(app));
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "ffffffffffffffff");
        DeviceIds.resetCache(app);
        // The old id stays stored while ANDROID_ID has changed, which is the mismatch under test.
        PrefsHelper.setPersistentString(app, "Device.AID", "a1b2c3d4e5f60718");

        try {
            DeviceIds.getDeviceId(app);
            fail("a stored id that differs from ANDROID_ID must be refused");
        } catch (DeviceIdException expected) {
            assertTrue(expected.getMessage().contains("spoofed"));
        }
        // The refused id is erased, so the next call stores the new ANDROID_ID.
        assertNull(PrefsHelper.getPersistentString(app, "Device.AID", null));
        assertEquals("ffffffffffffffff", DeviceIds.getDeviceId(app));
    }
}
