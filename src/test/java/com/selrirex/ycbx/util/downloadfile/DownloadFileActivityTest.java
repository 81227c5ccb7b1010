/*
 * Tests DownloadFileActivity, the update dialog, against a local HTTP server that answers Range
 * requests with the built archive. Tests start it by intent extras, tap its buttons, fire network
 * callbacks and tell the package manager what the archive and the installed app look like, then
 * check the dialog's texts and views, the requested ranges, the file in Downloads and the
 * installer intent. holdAtHalf lets a test stop a first download in the middle so that pause,
 * network loss and resuming from the break point can be seen.
 */
package com.selrirex.ycbx.util.downloadfile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.selrirex.ycbx.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class DownloadFileActivityTest {
    /**
     * Set in setUp as the installed app's signatures; an archive given the same ones is accepted,
     * another signature is rejected.
     */
    private static final Signature[] APP_SIGNATURES = {new Signature("3082")};
    private final Application app = RuntimeEnvironment.getApplication();
    private final PackageManager pm = app.getPackageManager();
    /** The served archive: an APK of this package that aapt made in the build. */
    private final byte[] apk;
    /**
     * Range header of every request in arrival order; server threads add while the test thread
     * reads.
     */
    private final List<String> ranges = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private String url;
    /**
     * Read on server threads per request; one test swaps in bytes that are not an archive.
     */
    private volatile byte[] served;
    /** While set, a body from the start stops after its first half until released. */
    private volatile CountDownLatch holdAtHalf;
    private File downloads;

    public DownloadFileActivityTest() throws Exception {
        // A missing file fails every test here, in construction.
        apk = Files.readAllBytes(Paths.get("target/resources.ap_"));
        served = apk;
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 takes any free port; url reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pool, so a handler waiting on holdAtHalf does not stop the next request from being
        // served.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/app.apk", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            ranges.add(range);
            // Every request must carry a Range header: bytes=500- gives a start of 500.
            int from = Integer.parseInt(range.replaceAll("\\D", ""));
            byte[] body = served;
            // 206 with the rest of the body: 1000 bytes served from 500 send 500.
            exchange.sendResponseHeaders(206, body.length - from);
            try (OutputStream out = exchange.getResponseBody()) {
                CountDownLatch hold = holdAtHalf;
                int at = from;
                // Only downloads from the start are held; a resume goes through at once.
                if (hold != null && from == 0) {
                    out.write(body, 0, body.length / 2);
                    out.flush();
                    // Waits at most 10 seconds, then sends the second half anyway.
                    hold.await(10, TimeUnit.SECONDS);
                    at = body.length / 2;
                }
                out.write(body, at, body.length - at);
            } catch (Exception e) {
                // the client cancelled
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/app.apk";

        // Public external storage points into the emulated external directory, so Downloads is a
        // folder the test can write and read.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        // FileProvider keeps its path setup per authority in a static cache; clearing it makes
        // this test's folders count.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The installed package gets APP_SIGNATURES, for comparison with the archive's.
        shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName()).signatures = APP_SIGNATURES;
    }

    @After
    public void tearDown() {
        // Releases a held handler so its thread ends before the server stops.
        if (holdAtHalf != null) {
            holdAtHalf.countDown();
        }
        server.stop(0);
    }

    /**
     * force is 1 for a forced update; 0 and null make it optional.
     */
    private Intent intent(String url, String version, String force) {
        return new Intent(app, DownloadFileActivity.class).putExtra("app_down_url", url)
                .putExtra("update_versions", version).putExtra("update_info", "1.修复已知问题")
                .putExtra("is_force_update", force);
    }

    private DownloadFileActivity open(String force) {
        return Robolectric.buildActivity(DownloadFileActivity.class, intent(url, "2.0", force)).setup().get();
    }

    private File apkFile() {
        // The name is ycbx plus the version, so 2.0 gives ycbx2.0.apk.
        return new File(downloads, "ycbx2.0.apk");
    }

    /** As the device would read it: the served archive at the .apk path, with this version and signatures. */
    private void archive(String versionName, Signature... signatures) {
        // The real info is read from the built archive, then registered for the .apk path, where
        // the shadow package manager answers.
        PackageInfo info = pm.getPackageArchiveInfo("target/resources.ap_", 0);
        info.versionName = versionName;
        info.signatures = signatures;
        shadowOf(pm).setPackageArchiveInfo(apkFile().getPath(), info);
    }

    /** Runs the main looper until the condition holds, and once more for what was posted before. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // A 10-second limit across all polls.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            // Gives the server and OkHttp threads time between runs of the looper.
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(DownloadFileActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean shown(DownloadFileActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String halfPercent() {
        // Mirrors the dialog's percent: 1001 bytes give 500 * 100.0 / 1001 = 49.95, cut to 已下载49%.
        return "已下载" + (int) ((apk.length / 2) * 100.0 / apk.length) + "%";
    }

    /** Opens the dialog, taps start and waits until the first half of the body is in. */
    private DownloadFileActivity startAndHoldAtHalf() throws InterruptedException {
        // Set before opening, so the first request is the one held.
        holdAtHalf = new CountDownLatch(1);
        DownloadFileActivity activity = open("0");
        activity.findViewById(R.id.startDownload).performClick();
        waitFor(() -> text(activity, R.id.progress_text).equals(halfPercent()));
        return activity;
    }

    private void assertInstallerStarted() throws InterruptedException {
        Intent[] next = new Intent[1];
        // Polls until the next started activity shows up, keeping it in next[0].
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, next[0].getAction());
        assertEquals("application/vnd.android.package-archive", next[0].getType());
        // Same action, type and flags as InstallApkUtil.installApk puts on its intent; the URI is
        // the Downloads file under the fileprovider authority.
        assertEquals("content://com.selrirex.ycbx.fileprovider/download/Download/ycbx2.0.apk", next[0].getData().toString());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK, next[0].getFlags());
    }

    @Test
    public void opensTheUpdateTextInADialogOfThreeQuartersWidthAnd72PercentHeight() {
        DownloadFileActivity activity = open("0");
        DisplayMetrics screen = app.getResources().getDisplayMetrics();
        assertFalse(activity.isFinishing());
        assertEquals("1.修复已知问题", text(activity, R.id.update_info));
        // Width three quarters of the screen and height 72 percent: a 1080 by 1920 screen gives
        // 810 and 1382.
        assertEquals((int) (screen.widthPixels * 0.75), activity.findViewById(R.id.outside_layout).getLayoutParams().width);
        assertEquals((int) (screen.heightPixels * 0.72), activity.findViewById(R.id.inside_layout).getLayoutParams().height);
        assertTrue(shown(activity, R.id.startDownload));
    }

    @Test
    public void closesAtOnceWithoutExtrasUrlOrVersionOrWhenTheVersionIsInstalled() {
        // No extras, no url, no version, and version 1.0, the installed one.
        Intent[] intents = {new Intent(app, DownloadFileActivity.class), intent(null, "2.0", "1"),
                intent(url, null, "1"), intent(url, "1.0", "1")};
        for (Intent intent : intents) {
            ActivityController<DownloadFileActivity> controller = Robolectric.buildActivity(DownloadFileActivity.class, intent);
            assertTrue(controller.setup().get().isFinishing());
        }
    }

    @Test
    public void downloadsWithProgressAndResumesFromTheBreakPointAfterReopening() throws Exception {
        DownloadFileActivity activity = startAndHoldAtHalf();
        // Pausing while the server holds half shows the start button again and hides the progress
        // bar.
        activity.findViewById(R.id.pauseDownload).performClick();
        assertTrue(shown(activity, R.id.startDownload));
        assertFalse(shown(activity, R.id.progress_bar_layout));
        // Lets the held handler end.
        holdAtHalf.countDown();
        archive("1.0", APP_SIGNATURES);

        // A fresh dialog, forced this time, picks up the half already written: with a 1001-byte
        // archive the second request is bytes=500-, and the file ends equal to the served bytes.
        DownloadFileActivity reopened = open("1");
        reopened.findViewById(R.id.startDownload).performClick();
        assertInstallerStarted();
        assertEquals(Arrays.asList("bytes=0-", "bytes=" + apk.length / 2 + "-"), ranges);
        assertEquals("已下载100%", text(reopened, R.id.progress_text));
        assertArrayEquals(apk, Files.readAllBytes(apkFile().toPath()));
    }

    @Test
    public void losingTheNetworkPausesAndRegainingItResumes() throws Exception {
        DownloadFileActivity activity = startAndHoldAtHalf();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Every callback the activity registered hears onLost, and later onAvailable.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onLost(cm.getActiveNetwork());
        }
        waitFor(() -> shown(activity, R.id.startDownload));
        holdAtHalf.countDown();
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(cm.getActiveNetwork());
        }
        // The resume must start at the break point, not at 0.
        waitFor(() -> ranges.size() == 2);
        assertEquals("bytes=" + apk.length / 2 + "-", ranges.get(1));
    }

    @Test
    public void theNetworkCallbackBearsMissingNetworkInfoAndIsUnregisteredOnDestroy() {
        ActivityController<DownloadFileActivity> controller =
                Robolectric.buildActivity(DownloadFileActivity.class, intent(url, "2.0", "0")).setup();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network info and a null network on onAvailable must not crash the callback;
        // destroy must unregister it.
        shadowOf(cm).setActiveNetworkInfo(null);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(null);
        }
        controller.destroy();
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
    }

    @Test
    public void anArchiveThatFailsParsingOrSigningIsDeletedWithAToastAndTheDialogResets() throws Exception {
        for (boolean parses : new boolean[]{false, true}) {
            // Round one serves text that does not parse; round two a parsing archive with a
            // foreign signature. Both must end in the toast, no file, the start button and no
            // installer.
            served = parses ? apk : "not an apk".getBytes();
            if (parses) {
                archive("1.0", new Signature("0badc0de"));
            }
            // So the latest toast belongs to this round.
            ShadowToast.reset();
            DownloadFileActivity activity = open("1");
            activity.findViewById(R.id.startDownload).performClick();
            waitFor(() -> "安装包解析出错,请重新下载".equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(apkFile().exists());
            assertTrue(shown(activity, R.id.startDownload));
            assertNull(shadowOf(app).getNextStartedActivity());
        }
    }

    @Test
    public void aValidApkAlreadyThereWithAnotherVersionIsInstalledWithoutDownloading() throws Exception {
        // The archive is in place before the tap; empty ranges prove nothing was fetched.
        Files.write(apkFile().toPath(), apk);
        archive("2.0", APP_SIGNATURES);
        DownloadFileActivity activity = open("0");
        activity.findViewById(R.id.startDownload).performClick();
        assertInstallerStarted();
        assertTrue(activity.isFinishing());
        assertTrue(ranges.isEmpty());
    }

    @Test
    public void forcedUpdateLeavesOnlyOnASecondBackWithin2sAndThenClosesEveryActivity() throws Exception {
        // Opened first and never touched, it shows that leaving a forced update closes the others
        // too.
        DownloadFileActivity other = open("0");
        DownloadFileActivity forced = open("1");
        // finish alone does not close a forced update.
        forced.finish();
        assertFalse(forced.isFinishing());
        forced.onBackPressed();
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        // More than 2 seconds later, the next back counts as a first press again.
        Thread.sleep(2100);
        forced.onBackPressed();
        assertFalse(forced.isFinishing());
        // A second press within 2 seconds finishes this and every other open activity.
        forced.onBackPressed();
        assertTrue(forced.isFinishing());
        assertTrue(other.isFinishing());
    }

    @Test
    public void optionalUpdateShowsTheLaterTextWhichLeaves() {
        DownloadFileActivity forced = open("1");
        assertFalse(shown(forced, R.id.afterUpdate));
        // A null force extra counts as optional.
        assertTrue(shown(open(null), R.id.afterUpdate));
        DownloadFileActivity optional = open("0");
        optional.findViewById(R.id.afterUpdate).performClick();
        assertTrue(optional.isFinishing());
    }
}
