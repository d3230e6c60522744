/*
 * Drives the TSWrapper Cordova plug-in end to end under Robolectric, with a MockWebServer standing
 * in for the content host. The server answers from the served map: a timestamp manifest, one
 * manifest per bundle and the file bodies. Each test calls actions through execute as the
 * JavaScript bridge would, and exec idles the main looper while waiting, since some answers come
 * from work posted to the UI thread. Tests then inspect the files under files/www, the shared
 * preferences, the manifest_entry database and the web view's last loaded URL. The hold latch can
 * stall file responses so pause and resume are tested mid-download.
 */
package com.drasara.tswrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.provider.Settings;

import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.Configuration;
import com.bugsnag.android.Delivery;
import com.bugsnag.android.JsonStream;
import com.bugsnag.android.Report;
import com.bugsnag.android.SessionTrackingPayload;

import com.drasara.northporthistorical.MainActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * A fresh server and activity are built for every test in startApp, so no test sees another's
 * files being served; plugin must be looked up again after any page load.
 */
@RunWith(RobolectricTestRunner.class)
public class TSWrapperTest {
    private MainActivity activity;
    private SystemWebView webView;
    private CordovaPlugin plugin;

    /** Stands in for the JavaScript side of Cordova's bridge, which receives each result. */
    private static class Results extends CallbackContext {
        /**
         * Unbounded, so sendPluginResult never blocks the plug-in's thread; exec takes only the
         * first result, and any later ones stay unread.
         */
        final LinkedBlockingQueue<PluginResult> queue = new LinkedBlockingQueue<>();

        Results() {
            // The callback id is arbitrary and no web view is given, because sendPluginResult is
            // overridden and results never reach a bridge.
            super("test", null);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            queue.add(result);
        }
    }

    /** The manifest server: answers each path in served; file answers wait for hold. */
    private final MockWebServer server = new MockWebServer();
    /**
     * Keyed by request path, such as /content/index.html; a concurrent map because the dispatcher
     * reads it on server threads while the test thread writes it.
     */
    private final Map<String, String> served = new ConcurrentHashMap<>();
    /**
     * A count of zero lets file responses through at once; the pause test swaps in a latch of one
     * to stall them, and volatile makes the swap visible to dispatcher threads.
     */
    private volatile CountDownLatch hold = new CountDownLatch(0);

    /**
     * Lets the lambdas given to waitFor call answer, which throws checked exceptions.
     */
    private interface Condition {
        boolean met() throws Exception;
    }

    @Before
    public void startApp() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                // A path missing from served gets 404, which the outside-www test uses to make
                // gone.js fail on purpose.
                String body = served.get(request.getPath());
                if (body == null) {
                    return new MockResponse().setResponseCode(404);
                }
                // Manifests answer at once so checkForUpdate never stalls; file bodies wait on
                // hold for up to 10 seconds and are answered even if it times out.
                if (!request.getPath().endsWith(".json")) {
                    hold.await(10, TimeUnit.SECONDS);
                }
                return new MockResponse().setBody(body);
            }
        });
        // Started before the activity so url can build addresses with the bound port.
        server.start();
        // setup runs the activity through create, start and resume, so onCreate has set up Bugsnag
        // and loaded the launch page before any test runs.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(100);
        // Taken from the plugin manager by its service name, so tests reach the same instance the
        // page would.
        plugin = webView.getCordovaWebView().getPluginManager().getPlugin("TSWrapper");
    }

    @After
    public void stopServer() throws Exception {
        // Releases any dispatcher thread still held by the pause test, so shutdown need not wait
        // out the 10-second timeout.
        hold.countDown();
        server.shutdown();
    }

    private String url(String name) {
        // Every served path sits under /content/, which is also the base_url the timestamp
        // manifest gives, so a file name such as js/app.js resolves to its served path.
        return server.url("/content/" + name).toString();
    }

    /** Serves the timestamp manifest, listing a bundle manifest KEY.json for each key. */
    private void serveTimestamp(int lastUpdated, String manifestVersion, String... bundleKeys) throws Exception {
        JSONArray bundles = new JSONArray();
        for (String key : bundleKeys) {
            bundles.put(new JSONObject().put("key", key).put("manifest_url", key + ".json"));
        }
        served.put("/content/tsmanifest-timestamp.json", new JSONObject().put("last_updated", lastUpdated)
                .put("last_updated_ISO", "iso-" + lastUpdated).put("manifest_version", manifestVersion)
                .put("base_url", url("")).put("bundles", bundles).toString());
    }

    private void serveBundle(String key, JSONObject... files) throws Exception {
        // The files array holds the entries returned by file, so a body and its manifest entry are
        // always served together.
        served.put("/content/" + key + ".json",
                new JSONObject().put("key", key).put("files", new JSONArray(files)).toString());
    }

    /** Serves a file's body and returns its manifest entry. */
    private JSONObject file(String name, String body, String md5, int lastUpdated, String bundleKeys) throws Exception {
        served.put("/content/" + name, body);
        return new JSONObject().put("name", name).put("size", body.length()).put("md5", md5)
                .put("last_updated", lastUpdated).put("last_updated_ISO", "iso-" + lastUpdated)
                .put("bundle_keys", bundleKeys);
    }

    private File downloaded(String name) {
        // Downloads land under files/www, the same root that home points the web view at.
        return new File(activity.getFilesDir(), "www/" + name);
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(downloaded(name).toPath()), StandardCharsets.UTF_8);
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences(TSWrapper.TS_PREFS, Context.MODE_PRIVATE);
    }

    private String home() {
        // The URL a reload from the downloaded copy is expected to load; tests compare it to the
        // web view's last loaded URL.
        return "file://" + activity.getFilesDir().getAbsolutePath() + "/www/index.html";
    }

    /**
     * Polls for up to 10 seconds, idling the paused Robolectric main looper each round so posted
     * UI work can run; once the deadline passes the assert fails with what.
     */
    private void waitFor(String what, Condition condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.met()) {
            assertTrue(what, System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Checks, downloads what is queued, waits until that many files are finished; returns the check. */
    private JSONObject checkAndDownload(int expectedFiles) throws Exception {
        JSONObject check = answer("checkForUpdate", false);
        assertTrue(check.getBoolean("needsUpdate"));
        assertEquals(1, answer("startDownload", false).getInt("success"));
        waitFor(expectedFiles + " files finished",
                () -> answer("checkDownloadProgress").getInt("numberFinished") == expectedFiles);
        return check;
    }

    /** Calls the action as the bridge does and waits for its answer, running UI-thread work. */
    private PluginResult exec(String action, Object... args) throws Exception {
        Results results = new Results();
        // The varargs become the JSON argument array the bridge would pass, so
        // answer("setManifestUrl", url) sends a one-element array.
        assertTrue(plugin.execute(action, new JSONArray(args), results));
        long deadline = System.currentTimeMillis() + 10000;
        PluginResult result;
        while ((result = results.queue.poll(20, TimeUnit.MILLISECONDS)) == null) {
            assertTrue(action + " answered in time", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result;
    }

    private JSONObject answer(String action, Object... args) throws Exception {
        PluginResult result = exec(action, args);
        // getStatus returns an int, hence the ordinal; the message is shown on failure, and
        // actions expected to fail are read through exec instead.
        assertEquals(result.getStrMessage(), PluginResult.Status.OK.ordinal(), result.getStatus());
        return new JSONObject(result.getStrMessage());
    }

    @Test
    public void startCreatesPluginThatAnswersWrapperVersion() throws Exception {
        assertTrue(plugin instanceof TSWrapper);
        JSONObject version = answer("getWrapperVersion");
        assertEquals(1, version.getInt("success"));
        // The wrapper version is fixed at 5, so this fails if the plug-in reports another.
        assertEquals(5, version.getInt("wrapperVersion"));
    }

    @Test
    public void firstCheckDownloadsEveryFileAndReloadsFromThem() throws Exception {
        serveTimestamp(100, "4", "initial");
        serveBundle("initial", file("index.html", "<p>one</p>", "m1", 100, "initial"),
                file("js/app.js", "var a = 1;", "m2", 100, "initial"));
        // Only tsmanifest-timestamp.json is served, not the tsmanifest.json given here, so every
        // test relies on the plug-in requesting the timestamp file beside it.
        assertEquals(1, answer("setManifestUrl", url("tsmanifest.json")).getInt("success"));

        JSONObject check = answer("checkForUpdate", false);
        assertEquals(1, check.getInt("success"));
        assertTrue(check.getBoolean("needsUpdate"));
        // 20 is the 10 bytes of <p>one</p> plus the 10 of var a = 1;.
        assertEquals(20, check.getInt("bytesToRead"));

        // With true the plug-in reloads the page from files/www once done, which the wait below
        // watches for.
        assertEquals(1, answer("startDownload", true).getInt("success"));
        waitFor("reload from files/www", () -> home().equals(shadowOf(webView).getLastLoadedUrl()));
        assertEquals("<p>one</p>", read("index.html"));
        assertEquals("var a = 1;", read("js/app.js"));
        // The completedInitialUpdate preference marks the first full download, and other tests
        // wait on it as the sign that a download ended.
        assertTrue(prefs().getBoolean("completedInitialUpdate", false));
        JSONObject progress = answer("checkDownloadProgress");
        assertEquals(20, progress.getInt("bytesRead"));
        assertEquals(2, progress.getInt("numberFinished"));

        // The reload made Cordova create its plug-ins anew, and the page sets the URL again.
        plugin = webView.getCordovaWebView().getPluginManager().getPlugin("TSWrapper");
        answer("setManifestUrl", url("tsmanifest.json"));
        // Nothing changed on the server, so the new plug-in, reading the stored state, finds no
        // update.
        assertFalse(answer("checkForUpdate", false).getBoolean("needsUpdate"));
    }

    @Test
    public void changedFileIsQueuedAgainAndUnchangedOneIsNot() throws Exception {
        serveTimestamp(100, "4", "initial");
        serveBundle("initial", file("index.html", "<p>one</p>", "m1", 100, "initial"),
                file("app.js", "var a = 1;", "m2", 100, "initial"));
        answer("setManifestUrl", url("tsmanifest.json"));
        checkAndDownload(2);

        serveTimestamp(200, "4", "initial");
        serveBundle("initial", file("index.html", "<p>two!</p>", "m3", 200, "initial"),
                file("app.js", "var a = 2;", "m2", 200, "initial"));
        // 11 is the length of <p>two!</p>, the only file queued.
        assertEquals(11, checkAndDownload(1).getInt("bytesToRead"));
        assertEquals(1, answer("checkDownloadProgress").getInt("numberUnfinished"));
        assertEquals("<p>two!</p>", read("index.html"));
        // app.js was not fetched again, so the first body stays on disk.
        assertEquals("var a = 1;", read("app.js"));
    }

    @Test
    public void fileOutsideWwwIsNotWrittenAndIsReportedToBugsnag() throws Exception {
        LinkedBlockingQueue<JSONObject> reports = new LinkedBlockingQueue<>();
        // Bugsnag's delivery is replaced, so reports are captured here rather than sent.
        Bugsnag.getClient().getConfig().setDelivery(new Delivery() {
            @Override
            public void deliver(SessionTrackingPayload payload, Configuration config) { }

            @Override
            public void deliver(Report report, Configuration config) {
                try {
                    StringWriter json = new StringWriter();
                    report.toStream(new JsonStream(json));
                    // Each report is serialised as Bugsnag would send it and only its first event
                    // is kept.
                    reports.add(new JSONObject(json.toString()).getJSONArray("events").getJSONObject(0));
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        });
        serveTimestamp(100, "4", "initial");
        // ../x names a path above www, and gone.js is removed from served below so its request
        // gets 404.
        serveBundle("initial", file("index.html", "<p>one</p>", "m1", 100, "initial"),
                file("../x", "outside", "m2", 100, "initial"), file("gone.js", "gone", "m3", 100, "initial"));
        served.remove("/content/gone.js");
        answer("setManifestUrl", url("tsmanifest.json"));
        // Only index.html of the three queued files is written.
        checkAndDownload(1);

        JSONObject event;
        // Other reports may come first, so they are skipped until one whose class ends in
        // FailedDownloadException arrives.
        do {
            event = reports.poll(10, TimeUnit.SECONDS);
        } while (!event.getJSONArray("exceptions").getJSONObject(0).getString("errorClass")
                .endsWith("FailedDownloadException"));
        // The Failed Downloads tab is keyed by target path: 2 entries, one for ../x and one for
        // gone.js.
        JSONObject tab = event.getJSONObject("metaData").getJSONObject("Failed Downloads");
        assertEquals(2, tab.length());
        assertTrue(tab.has(downloaded("../x").getPath()));
        assertTrue(tab.getJSONObject(downloaded("gone.js").getPath()).getString("error").contains("code=404"));
        assertFalse(new File(activity.getFilesDir(), "x").exists());
        assertEquals("<p>one</p>", read("index.html"));
        // The download still counts as complete even though two of its files failed.
        waitFor("download completed", () -> prefs().getBoolean("completedInitialUpdate", false));
        // The next check expects 11 bytes, the 7 of outside plus the 4 of gone, so both failed
        // files are queued again.
        assertEquals(1, answer("checkDownloadProgress").getInt("numberFinished"));

        // The file the server refused keeps no md5, so the next check queues it again.
        assertEquals(11, answer("checkForUpdate", true).getInt("bytesToRead"));
    }

    @Test
    public void emptyUrlIsRefusedAndUnreachableServerNeedsNoUpdate() throws Exception {
        // An empty string is refused with an ERROR result rather than stored.
        PluginResult refused = exec("setManifestUrl", "");
        assertEquals(PluginResult.Status.ERROR.ordinal(), refused.getStatus());
        assertEquals("Expected a url.", refused.getStrMessage());

        answer("setManifestUrl", url("tsmanifest.json"));
        // With the server down the check still answers OK, reporting no update instead of an
        // error.
        server.shutdown();
        JSONObject check = answer("checkForUpdate", false);
        assertEquals(1, check.getInt("success"));
        assertFalse(check.getBoolean("needsUpdate"));
    }

    @Test
    public void crossingToManifestVersionFourStartsOverWithInitialBundle() throws Exception {
        // The first download is made under manifest version 3.
        serveTimestamp(100, "3", "initial");
        serveBundle("initial", file("index.html", "<p>one</p>", "m1", 100, "initial"));
        answer("setManifestUrl", url("tsmanifest.json"));
        checkAndDownload(1);
        // commit writes synchronously, so the plug-in reads initial,t1 on the next check.
        prefs().edit().putString("bundlesNeeded", "initial,t1").commit();

        // The same file under a newer manifest is queued again, as both tables were cleared.
        serveTimestamp(200, "4", "initial");
        // After the crossing to version 4, bundlesNeeded is reset to the initial bundle alone,
        // dropping t1.
        assertTrue(answer("checkForUpdate", false).getBoolean("needsUpdate"));
        assertEquals("initial", answer("getBundlesNeeded").getString("bundlesNeeded"));
    }

    @Test
    public void requestedBundleIsDownloadedAndDeletedBundleLeavesSharedFiles() throws Exception {
        serveTimestamp(100, "4", "initial", "t1");
        serveBundle("initial", file("index.html", "<p>one</p>", "m1", 100, "initial"),
                file("shared.js", "var s = 1;", "m2", 100, "initial,t1"));
        serveBundle("t1", file("t1.html", "<p>t1</p>", "m3", 100, "t1"),
                file("shared.js", "var s = 1;", "m2", 100, "initial,t1"));
        answer("setManifestUrl", url("tsmanifest.json"));
        // Only the initial bundle is needed so far: 10 for index.html plus 10 for shared.js.
        assertEquals(20, answer("checkForUpdate", false).getInt("bytesToRead"));

        // Adds t1 to bundlesNeeded, giving initial,t1; a second request for t1 or an empty key is
        // refused with the messages below.
        assertEquals(1, answer("downloadBundleRequest", "t1").getInt("success"));
        assertEquals("initial,t1", answer("getBundlesNeeded").getString("bundlesNeeded"));
        assertEquals("duplicate bundle key found", exec("downloadBundleRequest", "t1").getStrMessage());
        assertEquals("Expected a bundle_key.", exec("downloadBundleRequest", "").getStrMessage());

        // The check fetches both bundles' manifests; shared.js is listed, and queued, in each.
        assertEquals(39, checkAndDownload(4).getInt("bytesToRead"));
        // The 39 bytes checked above are 10 for index.html, 9 for t1.html and 10 twice for
        // shared.js, and all four queued entries finish.
        assertEquals("<p>one</p>", read("index.html"));
        assertEquals("<p>t1</p>", read("t1.html"));
        assertEquals("var s = 1;", read("shared.js"));

        // t1.html is listed only in t1 and is deleted, while shared.js also lists initial and
        // stays, both on disk and in manifest_entry.
        assertEquals(1, answer("deleteBundle", "t1").getInt("success"));
        assertFalse(downloaded("t1.html").exists());
        assertTrue(downloaded("shared.js").exists());
        assertEquals("initial", answer("getBundlesNeeded").getString("bundlesNeeded"));
        // A separate helper on the same database file lets the test count rows directly.
        SQLiteDatabase db = new ManifestEntryDbHelper(activity).getReadableDatabase();
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "manifest_entry", "name = ?", new String[] {"t1.html"}));
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "manifest_entry", "name = ?", new String[] {"shared.js"}));
        db.close();
    }

    @Test
    public void pauseStopsDownloadsAndResumeFinishesThem() throws Exception {
        serveTimestamp(100, "4", "initial");
        serveBundle("initial", file("index.html", "<p>one</p>", "m1", 100, "initial"),
                file("a.js", "var a = 1;", "m2", 100, "initial"), file("b.js", "var b = 1;", "m3", 100, "initial"));
        answer("setManifestUrl", url("tsmanifest.json"));
        answer("checkForUpdate", false);
        // Set before startDownload so every file response stalls at the server.
        hold = new CountDownLatch(1);
        answer("startDownload", false);
        // 5 requests: the timestamp manifest and initial.json from the check, then the three
        // files.
        waitFor("all files requested", () -> server.getRequestCount() == 5);

        // Paused while all three responses are stalled, then released so they arrive after the
        // pause.
        answer("pauseDownload");
        hold.countDown();
        // Gives the released responses time to arrive; none may be written, counted as finished or
        // counted as failed.
        Thread.sleep(500);
        assertEquals(0, answer("checkDownloadProgress").getInt("numberFinished"));
        assertEquals(0, ((TSWrapper) plugin).numberFailed);
        assertFalse(prefs().getBoolean("completedInitialUpdate", false));

        // Resuming fetches all three again, as none was marked finished.
        answer("resumeDownload");
        waitFor("download completed", () -> prefs().getBoolean("completedInitialUpdate", false));
        assertEquals(3, answer("checkDownloadProgress").getInt("numberFinished"));
        assertEquals("<p>one</p>", read("index.html"));
        assertEquals("var a = 1;", read("a.js"));
        assertEquals("var b = 1;", read("b.js"));
    }

    @Test
    public void reloadActionsLoadDownloadedHome() throws Exception {
        for (String action : new String[] {"reloadApp", "loadFromDownloadedHome"}) {
            // Loading about:blank first makes the last loaded URL differ from home, so each
            // action's reload is seen; the plug-in is looked up again after that load.
            webView.loadUrl("about:blank");
            plugin = webView.getCordovaWebView().getPluginManager().getPlugin("TSWrapper");
            assertEquals(1, answer(action).getInt("success"));
            waitFor(action + " loads files/www", () -> home().equals(shadowOf(webView).getLastLoadedUrl()));
        }
    }

    @Test
    public void initialContentAndSettingsScreen() throws Exception {
        // A fresh install reports no initial content, as 0.
        JSONObject initial = answer("hasInitialContent");
        assertEquals(1, initial.getInt("success"));
        assertEquals(0, initial.getInt("hasInitialContent"));
        // sendBroadcastStr with x starts the system settings screen, which the next started
        // activity shows.
        assertEquals(1, answer("sendBroadcastStr", "x").getInt("success"));
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
