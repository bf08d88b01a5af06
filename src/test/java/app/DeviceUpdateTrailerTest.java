/*
 * Drives the device, update and trailer method channels as Dart would through DartSide, then
 * checks the replies and the intents the activity started. @Before builds a fresh MainActivity for
 * each test. The shadow package manager then fakes which packages are installed and which VIEW
 * intents resolve. started pops the next launched intent, so null means nothing was launched since
 * the last pop.
 */
package app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;

import app.example.DartSide;
import app.example.DartSide.Reply;
import com.anoiptv.anoiptv_flutter.MainActivity;

import java.io.File;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class DeviceUpdateTrailerTest {
    /**
     * The TV package name is formed by appending .tv to YT.
     */
    static final String PKG = "com.anoiptv.anoiptv_flutter", YT = "com.google.android.youtube";
    DartSide dart;
    ShadowPackageManager pm;

    @Before
    public void start() {
        dart = new DartSide().start();
        pm = shadowOf(dart.activity.getPackageManager());
    }

    /**
     * The key is sent untrimmed, so tests can pass padded or blank keys.
     */
    Reply trailer(String key) {
        return dart.call(MainActivity.TRAILER_CHANNEL, "openTrailer", Map.of("key", key));
    }

    Intent started() {
        return shadowOf(dart.activity).getNextStartedActivity();
    }

    void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        pm.installPackage(info);
    }

    /**
     * Registers a resolver for a VIEW intent on this link aimed at pkg. With pkg null, the
     * matching intent names no package.
     */
    void resolves(String link, String pkg) {
        pm.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage(pkg), new ResolveInfo());
    }

    @Test
    public void deviceIdentityAndUnknownMethods() {
        // This value is what getDeviceIdentity is expected to return as androidId.
        Settings.Secure.putString(dart.activity.getContentResolver(), Settings.Secure.ANDROID_ID, "4f2a9c");
        assertEquals(Map.of("androidId", "4f2a9c", "packageName", PKG),
                dart.call(MainActivity.DEVICE_CHANNEL, "getDeviceIdentity", null).value);
        // No channel knows reboot, so each one is expected to answer notImplemented.
        for (String channel : new String[]{MainActivity.DEVICE_CHANNEL, MainActivity.UPDATE_CHANNEL, MainActivity.TRAILER_CHANNEL}) {
            assertEquals("notImplemented", dart.call(channel, "reboot", null).kind);
        }
    }

    @Test
    public void versionAndInstallStartsTheInstaller() throws Exception {
        // The expected map holds Integer 42, so the reply must carry versionCode as an Integer,
        // not a Long, for equals to pass.
        PackageInfo info = pm.getInternalMutablePackageInfo(PKG);
        info.versionName = "2.4.1";
        info.setLongVersionCode(42);
        assertEquals(Map.of("versionCode", 42, "versionName", "2.4.1"),
                dart.call(MainActivity.UPDATE_CHANNEL, "getVersion", null).value);
        File apk = new File(dart.activity.getFilesDir(), "update.apk");
        // An empty file is enough, because installApk only checks isFile before building the
        // intent.
        apk.createNewFile();
        assertEquals(true, dart.call(MainActivity.UPDATE_CHANNEL, "installApk", Map.of("path", apk.getPath())).value);
        Intent intent = started();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("content://" + PKG + ".apk_provider/files/update.apk", intent.getDataString());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        // Exact equality means these two flags, and no others, are set.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags());
    }

    @Test
    public void installApkRejectsBlankPathAndFailsOnMissingFile() {
        // A whitespace-only path gets bad_path. A well-formed path to a missing file gets
        // install_failed. Neither one starts an activity.
        assertEquals("bad_path", dart.call(MainActivity.UPDATE_CHANNEL, "installApk", Map.of("path", " ")).code);
        Reply missing = dart.call(MainActivity.UPDATE_CHANNEL, "installApk", Map.of("path", "/nowhere/update.apk"));
        assertEquals("install_failed", missing.code);
        assertNull(started());
    }

    @Test
    public void trailerOpensInTheInstalledYouTubeApp() {
        install(YT);
        // Padding around the key is trimmed away, giving watch?v=dQw4.
        assertEquals(true, trailer(" dQw4 ").value);
        Intent intent = started();
        assertEquals("https://www.youtube.com/watch?v=dQw4", intent.getDataString());
        assertEquals(YT, intent.getPackage());
        // A key that is blank after trimming gives false and launches nothing.
        assertEquals(false, trailer("  ").value);
        assertNull(started());
    }

    @Test
    public void trailerTakesTheFirstCandidateThatTakesWatchThenTvLink() {
        // With checkActivities on, startActivity throws ActivityNotFoundException for intents with
        // no resolver, so a candidate link that nothing takes makes launchIntent return false.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        install(YT);
        install(YT + ".tv");
        // Each package takes only its own link form, yet the TV package's tv link is expected to
        // win.
        resolves("https://www.youtube.com/watch?v=k1", YT);
        resolves("https://www.youtube.com/tv#/watch/video/idle?v=k1", YT + ".tv");
        assertEquals(true, trailer("k1").value);
        Intent intent = started();
        assertEquals("https://www.youtube.com/tv#/watch/video/idle?v=k1", intent.getDataString());
        assertEquals(YT + ".tv", intent.getPackage());
    }

    @Test
    public void trailerFallsBackToGenericLinks() {
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        install(YT);
        // YouTube is installed but resolves no link yet, so every candidate fails and the reply is
        // false.
        assertEquals(false, trailer("k2").value);
        resolves("https://youtu.be/k2", null);
        assertEquals(true, trailer("k2").value);
        Intent intent = started();
        assertEquals("https://youtu.be/k2", intent.getDataString());
        assertNull(intent.getPackage());
    }
}
