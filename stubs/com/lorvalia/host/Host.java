// Stands for the host's and the device's part of a start: the Android keystore provider
// (AndroidKeyStoreProvider), the device's ANDROID_ID, the app's signing certificate (set on its
// PackageInfo, as the installer does), the install-time permissions that the manifest asks for,
// and a fresh process (the SDK's kept contexts dropped).
package com.lorvalia.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.Signature;
import android.provider.Settings;
import android.util.Base64;

import com.gt.fido.uafv1.asm.AsmContext;
import com.gt.fido.uafv1.client.AppContext;

import java.lang.reflect.Field;
import java.security.Security;

public class Host {
    public static final String ANDROID_ID = "5f3c2a9e8b7d6c41";

    /** DER of the app's self-signed signing certificate (P-256, "CN=Lorvalia RP Client Sample"). */
    private static final String APP_SIGNING_CERT =
            "MIIBxjCCAWugAwIBAgIUJY0jJ3nzHjT1Mq127SF3jZm17h4wCgYIKoZIzj0EAwIwNzERMA8GA1UE"
            + "CgwITG9ydmFsaWExIjAgBgNVBAMMGUxvcnZhbGlhIFJQIENsaWVudCBTYW1wbGUwIBcNMjYxMjEz"
            + "MDQzMTA0WhgPMjA1NjEyMDUwNDMxMDRaMDcxETAPBgNVBAoMCExvcnZhbGlhMSIwIAYDVQQDDBlM"
            + "b3J2YWxpYSBSUCBDbGllbnQgU2FtcGxlMFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEFxYJDk62"
            + "1kekIz+LXpE+z1gPZXxHDvDtmi1eWuPv0pV5uWxd1lY7U2+jqZZXPg0CGlkDoW7PIHEavzLFLSGe"
            + "NaNTMFEwHQYDVR0OBBYEFCIfv7hoCbw8OaSTSY1yEdVvQTLQMB8GA1UdIwQYMBaAFCIfv7hoCbw8"
            + "OaSTSY1yEdVvQTLQMA8GA1UdEwEB/wQFMAMBAf8wCgYIKoZIzj0EAwIDSQAwRgIhAM8pcsiXdoHk"
            + "kdccpyaFV/aQnZ92puuHbth4MfgEvrgEAiEAn4OR1rv8rKzO07mWsT1orgWNbWn95jGZDcoeLTzO"
            + "i04=";

    public static void setUp(Application app) {
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(new AndroidKeyStoreProvider());
        }
        // Unlike a device keystore, whose keys outlast the app's process, each setUp drops every
        // stored entry, so a start never finds keys from an earlier one.
        AndroidKeyStoreProvider.ENTRIES.clear();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] { new Signature(Base64.decode(APP_SIGNING_CERT, Base64.DEFAULT)) };
        shadowOf(app).grantPermissions(Manifest.permission.USE_BIOMETRIC, Manifest.permission.USE_FINGERPRINT);
        // a new process: AppContext and AsmContext keep the first context (and AsmContext a DB handle)
        clearStatic(AppContext.class, "mContext");
        clearStatic(AsmContext.class, "mContext");
        clearStatic(AsmContext.class, "mDb");
    }

    private static void clearStatic(Class<?> owner, String fieldName) {
        try {
            Field field = owner.getDeclaredField(fieldName);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
