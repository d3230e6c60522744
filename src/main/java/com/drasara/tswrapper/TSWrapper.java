/*
 * Keeps a local copy of web content under the app's files directory in sync with a remote
 * manifest, as a Cordova plugin driven from JavaScript through execute. checkForUpdate fetches a
 * small timestamp manifest and compares it with the single manifest_detail row. If an update is
 * due, it fetches each needed bundle's manifest and compares every file entry with the
 * manifest_entry rows, building a queue in filesForDownload along with numberQueued and
 * bytesToRead. startDownload then enqueues one asynchronous OkHttp call per queued file; each
 * callback reports through the synchronized fileDownloaded or fileFailed, and completedUpdate runs
 * once done plus failed reaches the queued count. The set of wanted bundles is kept as a
 * comma-separated "bundlesNeeded" preference, and the manifest URL must be set before
 * checkForUpdate, which in turn must run before startDownload because it creates okClient and
 * downloadedManifestTimestamp.
 */
package com.drasara.tswrapper;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.bugsnag.android.BeforeNotify;
import com.bugsnag.android.BreadcrumbType;
import com.bugsnag.android.Bugsnag;
import com.drasara.northporthistorical.MainActivity;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;
import okio.Okio;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One plugin instance holds the whole download session in instance fields, which are shared
 * between the thread that runs execute, the Cordova thread pool that runs the check, and OkHttp's
 * callback threads.
 */
public class TSWrapper extends CordovaPlugin {
    /**
     * Set by _getManifestFromDB and released by closeManifestDB; the other database methods open
     * their own local helpers instead.
     */
    SQLiteDatabase db;
    ManifestDetailDbHelper mDbHelper;

    // Instance of the Android context
    public static Context context;

    // Constants
    public static final String TS_PREFS = "TS_PREFS";
    private static final String TAG = "TSWRAPPER";
    /**
     * Folder under the app's files directory that receives downloaded content; getInternalPath
     * wraps it in separators.
     */
    private static final String WWW_DIR = "www";
    public static final String LOAD_FROM_INTERNAL = "LOAD_FROM_INTERNAL";
    /**
     * Bundle key that is always checked next to a requested bundle, and that is stored when no
     * bundles are recorded yet.
     */
    public static final String DEFAULT_BUNDLE = "initial";
    public static final int NUM_DOWNLOADS = 3;
    /**
     * Reported to JavaScript by getWrapperVersion.
     */
    public static final int WRAPPER_VERSION = 5;

    /**
     * Set by downloadBundleRequest; while non-empty it narrows the next bundle check to
     * DEFAULT_BUNDLE plus this key and changes how checkFileDownloadNeeded treats entries, and the
     * bundle branch of _checkForUpdate clears it.
     */
    public String requestedBundle = "";

    /**
     * Guards pause and resume, so pause only cancels calls while a download is running and resume
     * only re-enqueues after a pause.
     */
    private boolean downloadStarted = false;
    private String manifestUrl = "";
    /**
     * Derived from manifestUrl by _setManifestUrl and stays null until then; both manifest fetches
     * build their URLs from it.
     */
    private String manifestTimestampUrl;
    /**
     * modifyEntry parses this as an integer, so _checkForUpdate must set it before any entry is
     * created or updated.
     */
    private String manifestVersion = "";
    /**
     * numberQueued is rebuilt by each check, numberDone is reset by _startDownload, and
     * numberFailed is reset only after completedUpdate has reported failures.
     */
    public int numberQueued = 0;
    public int numberDone = 0;
    public int numberFailed = 0;
    /**
     * One filename and error map per failed file, attached to the next Bugsnag failure report and
     * cleared there.
     */
    public ArrayList<Map<String, String>> failedDownloadErrors = new ArrayList<>();
    /**
     * bytesRead sums the bytes written by the callbacks, while bytesToRead sums the manifest
     * "size" values of queued files.
     */
    public long bytesRead = 0;
    public int bytesToRead = 0;
    /**
     * Last parsed timestamp manifest; it supplies base_url, bundles, manifest_version and
     * last_updated, and stays null until getManifestTimestamp succeeds.
     */
    public JSONObject downloadedManifestTimestamp;
    public JSONObject downloadedManifest = new JSONObject();
    /**
     * Queue built by checkFileDownloadNeeded; each element's finished flag lets resume skip files
     * that already succeeded or failed.
     */
    public ArrayList<FileToDownload> filesForDownload = new ArrayList<>();
    /**
     * Rebuilt on every _checkForUpdate; pausing cancels every call on this client's dispatcher.
     */
    public OkHttpClient okClient;
    /**
     * Taken from startDownload's first argument; when true, completedUpdate reloads the content
     * once all files have finished.
     */
    private boolean restartAfterComplete = false;

    /**
     * Constant names are the action strings that execute receives; Commands.valueOf maps them, and
     * a string with no matching constant throws IllegalArgumentException.
     */
    private enum Commands {
        startDownload, pauseDownload, resumeDownload, checkDownloadProgress,
        checkForUpdate, setManifestUrl, reloadApp, downloadBundleRequest,
        deleteBundle, getBundlesNeeded, getWrapperVersion, loadFromDownloadedHome,
        sendBroadcastStr, hasInitialContent
    }

    /**
     * Stores the application context statically so that later preference, database and file calls
     * have one.
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        this.setContext(cordova.getActivity().getApplicationContext());
    }

    /**
     * Keeps the application context rather than the activity itself.
     */
    public void setContext(Context c) {
        context = c.getApplicationContext();
    }

    /**
     * Arguments are read from data by position; every handled case returns true and answers
     * through callbackContext. Only checkForUpdate moves its work to a background thread, and
     * startDownload returns as soon as its calls are enqueued.
     */
    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
        Commands command = Commands.valueOf(action);
        switch (command) {
            case startDownload:
                // Read before the download starts because completedUpdate consults it much later,
                // on a callback thread.
                this.restartAfterComplete = data.getBoolean(0);
                this.startDownload(callbackContext);
                return true;
            case pauseDownload:
                this.pauseDownload(callbackContext);
                return true;
            case resumeDownload:
                this.resumeDownload(callbackContext);
                return true;
            case checkDownloadProgress:
                this.checkDownloadProgress(callbackContext);
                return true;
            case checkForUpdate:
                this.checkForUpdate(data.getBoolean(0), callbackContext);
                return true;
            case setManifestUrl:
                this.setManifestUrl(data.getString(0), callbackContext);
                return true;
            case reloadApp:
                this.reloadApp(callbackContext);
                return true;
            case loadFromDownloadedHome:
                this.loadFromDownloadedHome(callbackContext);
                return true;
            case downloadBundleRequest:
                this.downloadBundleRequest(data.getString(0), callbackContext);
                return true;
            case deleteBundle:
                this.deleteBundle(data.getString(0), callbackContext);
                return true;
            case getBundlesNeeded:
                this.getBundlesNeeded(callbackContext);
                return true;
            case getWrapperVersion:
                this.getWrapperVersion(callbackContext);
                return true;
            case hasInitialContent:
                this.hasInitialContent(callbackContext);
                return true;
            case sendBroadcastStr:
                this.sendBroadcastStr(data.getString(0), callbackContext);
                return true;
            default:
                return false;
        }
    }

    // Functions that are actually actions
    public void downloadBundleRequest(String bundleKey, final CallbackContext callbackContext) {
        Bugsnag.leaveBreadcrumb("downloadBundleRequest");
        if (bundleKey != null && bundleKey.length() > 0) {
            SharedPreferences sharedPref = this.context.getSharedPreferences(TSWrapper.TS_PREFS, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();

            String bundlesNeededValue = sharedPref.getString("bundlesNeeded", "");

            // An empty stored value needs no separator, so the key alone becomes the list.
            if(bundlesNeededValue.length() > 0) {

                String[] storedBundles = bundlesNeededValue.split(",");

                for(int b = 0; b < storedBundles.length; b++) {
                    if(storedBundles[b].equals(bundleKey)) {
                        callbackContext.error("duplicate bundle key found");
                        return;
                    }
                }

                bundlesNeededValue = bundlesNeededValue + "," + bundleKey;


            } else {
                bundlesNeededValue = bundleKey;
            }
            editor.putString("bundlesNeeded", bundlesNeededValue);
            // apply writes to disk asynchronously, but the in-memory preferences change at once,
            // so a check that follows reads the new list.
            editor.apply();

            // Stays set until the next bundle check consumes it.
            requestedBundle = bundleKey;
            JSONObject response = new JSONObject();

            try {
                response.put("success", 1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callbackContext.success(response.toString()); // Thread-safe.
        } else {
            callbackContext.error("Expected a bundle_key.");
        }
    }

    /**
     * The reply carries WRAPPER_VERSION so JavaScript can tell which commands this wrapper offers.
     */
    public void getWrapperVersion(CallbackContext callbackContext) {
        Log.d(TAG, "getWrapperVersion");
        JSONObject response = new JSONObject();
        try {
            response.put("success", 1);
            response.put("wrapperVersion", WRAPPER_VERSION);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        callbackContext.success(response.toString()); // Thread-safe.
    }

    /**
     * Always answers hasInitialContent 0, whatever is on disk.
     */
    public void hasInitialContent(CallbackContext callbackContext) {
        Log.d(TAG, "hasInitialContent");
        JSONObject response = new JSONObject();
        try {
            response.put("success", 1);
            response.put("hasInitialContent", 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        callbackContext.success(response.toString()); // Thread-safe.
    }

    // Functions that are actually actions
    public void getBundlesNeeded(CallbackContext callbackContext) {
        Bugsnag.leaveBreadcrumb("getBundlesNeeded");

        SharedPreferences sharedPref = this.context.getSharedPreferences(TSWrapper.TS_PREFS, Context.MODE_PRIVATE);

        String bundlesNeeded = sharedPref.getString("bundlesNeeded", "");


        JSONObject response = new JSONObject();
        try {
            response.put("success", 1);
            response.put("bundlesNeeded", bundlesNeeded);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        callbackContext.success(response.toString()); // Thread-safe.
    }

    /**
     * Replies success right after posting the load to the UI thread, so the load has not finished
     * when JavaScript receives the reply.
     */
    public void reloadApp(CallbackContext callbackContext) {
        Bugsnag.leaveBreadcrumb("reloadApp");
        this.cordovaLoadFromHomeDir();
        JSONObject response = new JSONObject();
        try {
            response.put("success", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        callbackContext.success(response.toString()); // Thread-safe.
    }

    /**
     * Does the same as reloadApp with a different log line; the reply also arrives before the load
     * runs.
     */
    public void loadFromDownloadedHome(CallbackContext callbackContext) {
        Log.d(TAG, "loadFromDownloadedHome");
        this.cordovaLoadFromHomeDir();
        JSONObject response = new JSONObject();
        try {
            response.put("success", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        callbackContext.success(response.toString()); // Thread-safe.
    }

    /**
     * The timestamp URL comes from a plain substring replace, so "a/tsmanifest.json" gives
     * "a/tsmanifest-timestamp.json", and a URL without that name is left unchanged.
     */
    public void _setManifestUrl(String url) {
        this.manifestUrl = url;
        this.manifestTimestampUrl = url.replace("tsmanifest.json", "tsmanifest-timestamp.json");
    }

    public void _setManifestVersion(String version) {
        this.manifestVersion = version;
    }

    /**
     * A null or empty url is rejected with an error and leaves both URL fields as they were.
     */
    public void setManifestUrl(String url, CallbackContext callbackContext) {
        if (url != null && url.length() > 0) {
            this._setManifestUrl(url);
            JSONObject response = new JSONObject();
            try {
                response.put("success", 1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callbackContext.success(response.toString()); // Thread-safe.
        } else {
            callbackContext.error("Expected a url.");
        }
    }

    /**
     * Synchronized on the plugin instance, the same lock that fileDownloaded and the bytesRead
     * update use, so callbacks running on OkHttp threads change the counters one at a time.
     * Marking the entry finished keeps resume from fetching it again, and the failure still counts
     * toward completion.
     */
    public synchronized void fileFailed(FileToDownload fileToDownload, String filename, Throwable t) {
        fileToDownload.finished = true;
        this.numberFailed++;

        Map<String, String> extraMetadata = new HashMap<>();
        extraMetadata.put("filename", filename);
        extraMetadata.put("error", t.toString());

        Bugsnag.leaveBreadcrumb("Failed Download", BreadcrumbType.STATE, extraMetadata);

        // Held until sendFailedDownloadReport attaches it to a report.
        this.failedDownloadErrors.add(extraMetadata);

        this.checkDoneDownloading();
    };

    /**
     * Records the file's new md5 and timestamps through updateEntry, then counts it as done and
     * tests for completion. If updateEntry throws, the entry is still marked finished, neither
     * counter moves, no completion check runs, and 0 is returned.
     */
    public synchronized int fileDownloaded(FileToDownload fileToDownload) {
        int rowsUpdated;
        fileToDownload.finished = true;
        try {
            rowsUpdated = this.updateEntry(fileToDownload.entry);
            this.numberDone++;
            this.checkDoneDownloading();

        } catch(JSONException e) {
            Log.e(TAG, "update exception", e);
            rowsUpdated = 0;
        }
        return rowsUpdated;
    }

    // Utility Functions
    private void cordovaLoadFromHomeDir() {
        Bugsnag.leaveBreadcrumb("cordovaLoadFromHomeDir");
        Log.d(TSWrapper.TAG, "loading INTERNAL");

        cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                ((MainActivity) cordova.getActivity()).loadInternal();
            }
        });
    }

    /**
     * Registers a BeforeNotify callback and then sends a FailedDownloadException. For that
     * exception type, the callback adds each stored failure to a "Failed Downloads" tab keyed by
     * filename and empties the list; every error that passes through it gets the package name as
     * its context.
     */
    public void sendFailedDownloadReport() {
        Bugsnag.leaveBreadcrumb("sendFailedDownloadReport");

        Log.e(TSWrapper.TAG, "sendFailedDownloadReport");

        Bugsnag.beforeNotify( new BeforeNotify() {
            @Override
            public boolean run(com.bugsnag.android.Error error) {
                if(error.getException() instanceof FailedDownloadException) {

                    for ( Map<String, String> extraMetadata : failedDownloadErrors ) {
                        error.addToTab("Failed Downloads", extraMetadata.get("filename"), extraMetadata);
                    }

                    failedDownloadErrors.clear();
                }

                error.setContext(context.getPackageName());

                return true;
            }
        });

        Bugsnag.notify(new FailedDownloadException());
    }

    /**
     * Runs from checkDoneDownloading inside fileFailed or fileDownloaded, so it executes on an
     * OkHttp thread while holding the plugin lock. Failures are reported once and numberFailed is
     * reset; files that failed do not block completion.
     */
    public void completedUpdate() {
        Log.d(TSWrapper.TAG, "Completed update");
        Bugsnag.leaveBreadcrumb("completedUpdate");

        if(this.numberFailed > 0) {
            Log.d(TSWrapper.TAG, "Continuing with " + this.numberFailed + " failed downloads");
            Bugsnag.leaveBreadcrumb("Continuing with " + this.numberFailed + " failed downloads");
            this.sendFailedDownloadReport();
            this.numberFailed = 0;
        }

        SharedPreferences sharedPref = context.getSharedPreferences(TSWrapper.TS_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // Set even when some files failed; afterwards _checkForUpdate may skip full checks on the
        // strength of timestamps alone.
        editor.putBoolean("completedInitialUpdate", true);
        editor.apply();

        if(this.restartAfterComplete) {
            this.cordovaLoadFromHomeDir();
        }
    }

    /**
     * Uses >= so both outcomes count: with 3 queued, 2 done and 1 failed, 3 >= 3 completes. It is
     * only called when a file finishes, so an empty queue never reaches completedUpdate.
     */
    public void checkDoneDownloading() {
        if (this.numberDone + this.numberFailed >= this.numberQueued) {
            this.completedUpdate();
        }
    }

    /**
     * Returns "/www/" with Android's separator, to be appended to getFilesDir.
     */
    public static String getInternalPath() {
        return File.separator + WWW_DIR + File.separator;
    }

    /**
     * Canonical paths resolve ".." and symbolic links. The trailing separator keeps a sibling such
     * as "wwwx" from matching, so a name like "../x" that resolves outside "www" fails the prefix
     * test.
     */
    private static boolean isInsideDir(File baseDir, File file) throws IOException {
        String basePath = baseDir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Joins base_url and the entry name as plain strings, for example base_url "c/app/" and name
     * "img/a.png" give "c/app/img/a.png". It checks the target path, creates the parent folders
     * and an empty file, then enqueues the call and returns at once. It needs okClient and
     * downloadedManifestTimestamp from _checkForUpdate.
     */
    public void downloadEntry(FileToDownload fileToDownload) throws JSONException {
        String downloadUrl = this.downloadedManifestTimestamp.getString("base_url") + fileToDownload.entry.getString("name");
        File baseDir = new File(context.getFilesDir() + this.getInternalPath());
        File saveFile = new File(context.getFilesDir() + this.getInternalPath() + fileToDownload.entry.getString("name"));

        try {
            // The containment check runs before anything touches the file system, so a rejected
            // name creates no folders or files.
            if (!isInsideDir(baseDir, saveFile)) {
                this.fileFailed(fileToDownload, saveFile.getPath(), new IOException("File path outside of content directory"));
                return;
            }
        } catch (IOException e) {
            Log.e(TAG, "exception", e);
            this.fileFailed(fileToDownload, saveFile.getPath(), e);
            return;
        }

        // The placeholder gives the later sink a target; an existing file is left alone here and
        // its content is replaced when the body is written.
        if (!saveFile.exists()) {
            saveFile.getParentFile().mkdirs();
            try {
                saveFile.createNewFile();
            } catch (IOException e) {
                Log.e(TAG, "exception", e);
                this.fileFailed(fileToDownload, saveFile.getPath(), e);
                return;
            }
        }

        // Download the file.
        Request request = new Request.Builder()
                .url(downloadUrl)
                .build();

        Call call = okClient.newCall(request);
        // enqueue returns immediately; the callback runs later on an OkHttp dispatcher thread.
        call.enqueue(new FileDownloadCallback(this, saveFile, fileToDownload));
    }

    /**
     * Bound to one queued file, so the outcome of each call is reported for that file's entry and
     * target path.
     */
    public class FileDownloadCallback implements Callback {
        File saveFile;
        TSWrapper tsw;
        FileToDownload ftd;

        public FileDownloadCallback(TSWrapper tsw, File saveFile, FileToDownload ftd) {
            this.tsw = tsw;
            this.saveFile = saveFile;
            this.ftd = ftd;
        }

        @Override public void onFailure(Call call, IOException e) {
            // A call cancelled by a pause is neither done nor failed: resume fetches it again.
            if (call.isCanceled()) return;
            Log.e(TAG, "Failed to download file: " + this.saveFile.getPath());
            // fileFailed marks the entry finished, so resuming after this does not retry the file.
            this.tsw.fileFailed(ftd, this.saveFile.getPath(), e);
            e.printStackTrace();
        }

        /**
         * Streams the response body straight into saveFile and then reports the file as done or
         * failed.
         */
        @Override public void onResponse(Call call, Response response) throws IOException {
            ResponseBody body = response.body();
            try {
                // A non-2xx status is thrown into the catch below so that it counts as a failure.
                if (!response.isSuccessful()) throw new IOException("Unexpected code " + response);

                // Okio.sink(File) opens the file without append, so each attempt, including a
                // retry after pause, rewrites the file from its start.
                try (BufferedSink sink = Okio.buffer(Okio.sink(this.saveFile))) {
                    long written = sink.writeAll(body.source());

                    // Locks on tsw, the same monitor as the plugin's synchronized methods, because
                    // several callbacks can add to bytesRead at the same time.
                    synchronized (this.tsw) {
                        this.tsw.bytesRead += written;
                    }
                }

                // Only a completed write counts as done and gives the row its md5 and timestamps.
                // A non-2xx response or a failed write counts as failed, so the row keeps its old
                // md5 and the next check queues the file again. A call that a pause cancelled is
                // neither.
                if (!call.isCanceled()) {
                    this.tsw.fileDownloaded(this.ftd);
                }
            } catch (IOException e) {
                if (!call.isCanceled()) {
                    this.tsw.fileFailed(this.ftd, this.saveFile.getPath(), e);
                }
            } finally {
                // The body is closed on every path, which releases the connection even after a
                // failure.
                body.close();
            }
        }
    }

    /**
     * Carries no message; sendFailedDownloadReport's BeforeNotify callback uses its type to
     * recognize the failed-download report.
     */
    public class FailedDownloadException extends Exception { }

    /**
     * Wraps the network and JSON errors from manifest fetches into one checked type.
     */
    public class FailedManifestException extends Exception {
        public FailedManifestException(String message) {
            super(message);
        }
    }

    /**
     * Resets bytesRead and numberDone but keeps numberQueued from the check and numberFailed from
     * earlier runs. Every queued entry is enqueued whatever its finished flag; a JSONException
     * from a missing "name" or "base_url" stops the loop and leaves earlier files enqueued.
     */
    public void _startDownload() throws MalformedURLException, JSONException {
        Log.d(TAG, "_startDownload");
        this.bytesRead = 0;
        this.numberDone = 0;
        this.downloadStarted = true;
        for (FileToDownload fileForDownload : this.filesForDownload) {
            downloadEntry(fileForDownload);
        }
    }

    /**
     * Replies as soon as the calls are enqueued, so success 1 only means they started, and
     * progress has to be polled through checkDownloadProgress. If the loop throws part way, the
     * reply is success 0 while earlier files keep downloading.
     */
    public void startDownload(CallbackContext callbackContext) {
        Bugsnag.leaveBreadcrumb("startDownload");

        boolean didSucceed = false;
        try {
            this._startDownload();
            didSucceed = true;
        } catch (JSONException e) {
            Log.e(TAG, "exception", e);
        } catch (MalformedURLException e) {
            Log.e(TAG, "exception", e);
        }

        JSONObject response = new JSONObject();
        try {
            response.put("success", didSucceed ? 1 : 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        callbackContext.success(response.toString()); // Thread-safe.
    }

    /**
     * cancelAll cancels queued and running calls; their callbacks see isCanceled and skip both
     * counters, leaving finished false so resume picks them up again.
     */
    public void _pauseDownload() {
        Log.e(TAG, "...pausing...");
        this.downloadStarted = false;
        this.okClient.dispatcher().cancelAll();
    }

    /**
     * Re-enqueues only unfinished entries; a file cut off by the pause is fetched again from its
     * first byte.
     */
    public void _resumeDownload() {
        Log.d(TAG, "...resuming...");
        this.downloadStarted = true;
        try {
            for (FileToDownload fileForDownload : this.filesForDownload) {
                if (!fileForDownload.finished) {
                    downloadEntry(fileForDownload);
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "exception", e);
        }
    }

    /**
     * Does nothing when no download is running and still replies success.
     */
    public void pauseDownload(CallbackContext callbackContext) {
        Bugsnag.leaveBreadcrumb("pauseDownload");

        if (this.downloadStarted) {
            this._pauseDownload();
        }
        JSONObject response = new JSONObject();
        try {
            response.put("success", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        callbackContext.success(response.toString()); // Thread-safe.
    }

    /**
     * Does nothing unless a pause set downloadStarted to false, so a second resume cannot enqueue
     * the same files twice.
     */
    public void resumeDownload(CallbackContext callbackContext) {
        Bugsnag.leaveBreadcrumb("resumeDownload");

        if (!this.downloadStarted) {
            this._resumeDownload();
        }
        JSONObject response = new JSONObject();
        try {
            response.put("success", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        callbackContext.success(response.toString()); // Thread-safe.
    }

    /**
     * numberUnfinished is filled from numberQueued, the total queued by the last check, next to
     * numberFinished, which is numberDone.
     */
    public void checkDownloadProgress(CallbackContext callbackContext) {
        JSONObject response = new JSONObject();
        try {
            response.put("success", 1);
            response.put("bytesRead", this.bytesRead);
            response.put("bytesToRead", this.bytesToRead);
            response.put("numberFinished", this.numberDone);
            response.put("numberUnfinished", this.numberQueued);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        callbackContext.success(response.toString()); // Thread-safe.
    }

    /**
     * Compares one manifest file entry with the manifest_entry rows in cursor and queues it when
     * needed. Unknown files get a new row without md5 or timestamps, which updateEntry fills only
     * after a successful download. For example, entry last_updated 200 against row 150 downloads
     * if the md5 differs and skips if it matches; row 250 skips; a null row timestamp downloads.
     */
    public boolean checkFileDownloadNeeded(JSONObject fileEntry, Cursor cursor) throws JSONException {
        boolean fileDownloadNeeded = true;
        ContentValues values = new ContentValues();
        boolean oldStyleEntry = true;
        boolean fileExistsInDb = false;

        // an entry belonging only to the requested bundle is not an old style entry
        if (!requestedBundle.isEmpty()) {
            String[] bundleKeysForEntry = fileEntry.getString("bundle_keys").split(",");
            if (bundleKeysForEntry.length == 1 && bundleKeysForEntry[0].equals(requestedBundle)) {
                oldStyleEntry = false;
            } else {
                oldStyleEntry = true;
            }
        }

        if (oldStyleEntry) {
            // if old style entry, check against all manifest entries in the db

            fileDownloadNeeded = true;
            // Every entry shares one cursor, so it is rewound to before the first row and each
            // scan starts from the top.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                values = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, values);

                // The first row with the same name decides the outcome, and the loop then stops.
                if (values.getAsString("name").equals(fileEntry.getString("name"))) {
                    fileExistsInDb = true;
                    // if file has a timestamp
                    if (values.getAsInteger("last_updated") != null) {

                        // we need to download the most recent file
                        if (fileEntry.getInt("last_updated") > values.getAsInteger("last_updated")) {
                            // if hash doesn't match, then downlod newer version
                            if (!fileEntry.getString("md5").equals(values.getAsString("md5"))) {
                                fileDownloadNeeded = true;
                            } else {
                                fileDownloadNeeded = false;
                            }

                        } else {
                            fileDownloadNeeded = false;
                        }
                    } else {
                        fileDownloadNeeded = true;
                    }
                    break;
                }

            }
        }
        // file does not exist in the db
        if (!fileExistsInDb) {
            // createEntry runs modifyEntry without full_update, so the new row holds only name,
            // size and, for manifest version 2 or higher, bundle_keys.
            fileDownloadNeeded = true;
            // make new row
            this.createEntry(fileEntry);
        }

        if (fileDownloadNeeded) {
            // values holds the last row the scan copied, which is the matching row when one was
            // found.
            FileToDownload newFileToDownload = new FileToDownload(fileEntry, values, fileExistsInDb);
            this.filesForDownload.add(newFileToDownload);
            // getInt throws JSONException if "size" is missing or not a number, after the entry
            // has already been added to the queue.
            this.bytesToRead += fileEntry.getInt("size");
            this.numberQueued++;
        }

        return fileDownloadNeeded;
    }

    /**
     * Rebuilds the queue and returns true when at least one file was queued. It runs on the
     * Cordova thread pool because the manifest fetches block. In order it reads the saved detail
     * row, makes a new client, resets counters, fetches the timestamp manifest, may stop early,
     * migrates old data, records the version, checks bundle files, and finally writes the new
     * detail row.
     */
    public boolean _checkForUpdate(boolean force_check_full) throws JSONException, FailedManifestException {
        Log.d(TAG, "_checkForUpdate");
        boolean updateResult = false;
        SharedPreferences sharedPref = this.context.getSharedPreferences(TSWrapper.TS_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        JSONObject savedManifest = this.getManifestFromDB();
        // Need to get manifest file -- this one will tell us what to download
        this.okClient = new OkHttpClient.Builder().build();
        this.bytesToRead = 0;
        this.numberQueued = 0;
        // The queue, its count and byte total are rebuilt on each check.
        this.filesForDownload.clear();

        try {
            // Fills downloadedManifestTimestamp; a failure returns false, so JavaScript sees
            // success 1 with needsUpdate false rather than an error.
            getManifestTimestamp();
        } catch (FailedManifestException e) {
            Log.e(TAG, "Manifest timestamp download failed: " + e);
            Bugsnag.notify(e);
            return updateResult;
        }

        // Stays 0 when no detail row exists, so any positive server timestamp counts as newer.
        int savedLastUpdated = 0;
        boolean completedInitialUpdate = false;
        if(savedManifest.has("last_updated")) {
            savedLastUpdated = savedManifest.getInt("last_updated");
        }

        completedInitialUpdate = sharedPref.getBoolean("completedInitialUpdate", false);

        Log.d(TAG, "downloadedManifestTimestamp.last_updated: " + downloadedManifestTimestamp.getInt("last_updated"));
        Log.d(TAG, "savedManifest.last_updated: " + savedLastUpdated);
        Log.d(TAG, "completedInitialUpdate: " + completedInitialUpdate);

        //If we already have a manifest downloaded and it is the same as the one on the server.
        if(completedInitialUpdate && savedLastUpdated >= downloadedManifestTimestamp.getInt("last_updated") && !force_check_full) {
            Log.d(TAG, "manifestTimestamp says we don't need an update");
            //We don't need an update
            return updateResult;
        } else {
            Log.d(TAG, "manifestTimestamp says we need an update");

        }

        JSONArray bundleManifestUrls = downloadedManifestTimestamp.getJSONArray("bundles");

        String newManifestVersion = downloadedManifestTimestamp.getString("manifest_version");


        if(savedManifest.has("manifest_version")) {


            // Integer.parseInt throws NumberFormatException on a non-numeric version. Moving from
            // below 4 to 4 or higher empties both tables and resets the bundle list to
            // DEFAULT_BUNDLE, so every file is treated as new.
            if (Integer.parseInt(savedManifest.getString("manifest_version")) < 4 && Integer.parseInt(newManifestVersion) >= 4) {
                Log.d(TAG, "Migrating to manifest version 4, clearing database");
                this.clearDB();
                editor.putString("bundlesNeeded", DEFAULT_BUNDLE);
                editor.apply();
            }
        }

        // Has to come before any file check because createEntry and updateEntry parse
        // manifestVersion through modifyEntry.
        this._setManifestVersion(newManifestVersion);

        boolean usesBundles = false;
        // Versions below 2, or an empty bundles array, leave usesBundles false; no file is checked
        // and the result stays false.
        if(Integer.parseInt(newManifestVersion) >= 2) {
            usesBundles = downloadedManifestTimestamp.getJSONArray("bundles").length() > 0;
        }

        Log.d(TAG, "Bundle downloads enabled? " + usesBundles);


        ManifestEntryDbHelper mDbHelper;
        SQLiteDatabase db;
        mDbHelper = new ManifestEntryDbHelper(context);
        db = mDbHelper.getWritableDatabase();

        String[] projection = {
                "_id",
                "name",
                "bundle_keys",
                "last_updated_ISO",
                "last_updated",
                "md5",
                "size"
        };

        String selection = "";
        String[] selectionArgs = {};

        // No WHERE clause, so all rows are read; the same cursor is passed to every
        // checkFileDownloadNeeded call below.
        Cursor manifestEntries = db.query(
                "manifest_entry",
                projection,
                selection,
                selectionArgs,
                null,
                null,
                null
        );

        // END PREPARE FOR MANIFEST CHECK

        if(usesBundles) {
            // BUNDLE LOGIC

            // Check list of things we need to check against
            String bundlesNeeded = sharedPref.getString("bundlesNeeded", "");

            JSONArray bundleManifests = new JSONArray();
            JSONObject bundleManifest;

            // An empty preference falls back to DEFAULT_BUNDLE, and that choice is stored.
            if (bundlesNeeded.length() == 0) {
                bundlesNeeded = DEFAULT_BUNDLE;
                editor.putString("bundlesNeeded", DEFAULT_BUNDLE);
                editor.apply();
            }

            String[] bundlesNeededArr;

            // If a bundle is explicitly requested, then only check for that bundle and the initial bundle
            if(!this.requestedBundle.isEmpty()) {
                bundlesNeededArr = new String[]{DEFAULT_BUNDLE, this.requestedBundle};
            } else {
                bundlesNeededArr = bundlesNeeded.split(",");
            }



            Log.d(TAG, "bundlesNeeded: " + bundlesNeeded);
            Log.d(TAG, "bundlesNeededArr: " + Arrays.toString(bundlesNeededArr));

            //iterate over bundles needed, download and add to the list of bundle manifests
            for (int n = 0; n < bundlesNeededArr.length; n++) {
                try {
                    Log.d(TAG, "Identifying and downloading needed bundle manifests...");
                    String bundleKey = bundlesNeededArr[n];
                    String bundleManifestUrl = "";
                    // If several bundles share a key, the last one wins; if none matches, the URL
                    // stays "" and the request goes to the timestamp URL's folder.
                    for (int u = 0; u < bundleManifestUrls.length(); u++) {
                        //compare that JSONobj key to desired needed keys and then add it to bundle ref array
                        if (bundleKey.equals(bundleManifestUrls.getJSONObject(u).getString("key"))) {
                            bundleManifestUrl = bundleManifestUrls.getJSONObject(u).getString("manifest_url");
                        }

                    }
                    bundleManifest = getBundleManifest(bundleManifestUrl);
                    bundleManifests.put(bundleManifest);

                } catch (FailedManifestException e) {
                    // A bundle whose manifest fails is skipped, and the remaining bundles are
                    // still checked.
                    Log.e(TAG, "Manifest download failed: " + e);
                    Bugsnag.notify(e);
                }
            }

            // Work with the total list of all needed bundleManifests
            String bundleKey;
            // Each fetched bundle manifest needs "key" and "files"; a file listed in more than one
            // of them is checked once per listing.
            for (int m = 0; m < bundleManifests.length(); m++) {

                JSONObject currentBundleManifest = bundleManifests.getJSONObject(m);
                bundleKey = currentBundleManifest.getString("key");
                JSONArray bundleFiles = currentBundleManifest.getJSONArray("files");
                Log.d(TAG, "Bundle " + bundleKey + " needed (" + bundleFiles.length() + " files)");

                for (int i = 0; i < bundleFiles.length(); i++) {
                    if (this.checkFileDownloadNeeded(bundleFiles.getJSONObject(i), manifestEntries)) {
                        updateResult = true;
                    }
                }
                Log.d(TAG, "Done checking bundle " + bundleKey);
            }
            // Cleared only here, after all bundles are checked, so a check that fails earlier
            // keeps the request for the next attempt.
            this.requestedBundle = "";
            // END BUNDLE DOWNLOAD LOGIC
        }

        // CLOSE DOWNLOAD DB
        manifestEntries.close();
        // The entry database is closed before updateManifestDB, which stores the server timestamp
        // now, before any download has run.
        db.close();
        mDbHelper.close();
        this.updateManifestDB();

        return updateResult;
    }

    /**
     * manifest_detail is treated as one row: the first row is updated by its _id, or a row is
     * inserted when the table is empty. If a key is missing from the timestamp manifest, the
     * values already set are kept and the rest are skipped. The read goes through the shared
     * fields, which closeManifestDB releases at the end, while the write uses its own local
     * helper.
     */
    public void updateManifestDB() {
        Log.d(TAG, "update manifest in the db");
        Cursor manifestCursor = this._getManifestFromDB();

        ContentValues values = new ContentValues();
        try {
            values.put("base_url", this.downloadedManifestTimestamp.getString("base_url"));
            values.put("manifest_version", this.downloadedManifestTimestamp.getString("manifest_version"));
            values.put("last_updated", this.downloadedManifestTimestamp.getInt("last_updated"));
            values.put("last_updated_ISO", this.downloadedManifestTimestamp.getString("last_updated_ISO"));
        } catch (JSONException e) {
            Log.e(TAG, "exception", e);
        }

        ManifestDetailDbHelper mDbHelper = new ManifestDetailDbHelper(context);
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        if (manifestCursor.moveToFirst()) {
            String[] whereArgs = new String[1];
            whereArgs[0] = manifestCursor.getString(0);

            db.update(
                    "manifest_detail",
                    values,
                    "_id = ?",
                    whereArgs
            );
        } else {
            db.insert("manifest_detail", ManifestDetailContract.ManifestDetail.COLUMN_NAME_NULLABLE, values);
        }

        manifestCursor.close();
        db.close();
        mDbHelper.close();

        this.closeManifestDB();
    }

    /**
     * Returns name and last_updated as strings. With no matching row the cursor stays before the
     * first row and getString throws.
     */
    public Map getEntryByName(String filenameToGet) {
        ManifestEntryDbHelper mDbHelper;
        SQLiteDatabase db;

        mDbHelper = new ManifestEntryDbHelper(context);
        db = mDbHelper.getWritableDatabase();

        String[] projection = {
                "_id",
                "name",
                "size",
                "last_updated_ISO",
                "last_updated"
        };

        String selection = "name = ?";
        String[] selectionArgs = {filenameToGet};

        Cursor cursor = db.query(
                "manifest_entry",
                projection,
                selection,
                selectionArgs,
                null,
                null,
                null
        );


        cursor.moveToNext();

        Map<String, String> entry = new HashMap<String, String>();
        entry.put("name", cursor.getString(1));
        entry.put("last_updated", cursor.getString(4));

        cursor.close();
        db.close();
        mDbHelper.close();

        return entry;

    }

    /**
     * Same lookup as getEntryByName, matched on the primary key, with the same behaviour when no
     * row exists.
     */
    public Map getEntryByID(long entryID) {
        ManifestEntryDbHelper mDbHelper;
        SQLiteDatabase db;

        mDbHelper = new ManifestEntryDbHelper(context);
        db = mDbHelper.getWritableDatabase();

        String[] projection = {
                "_id",
                "name",
                "size",
                "last_updated_ISO",
                "last_updated"
        };

        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(entryID)};

        Cursor cursor = db.query(
                "manifest_entry",
                projection,
                selection,
                selectionArgs,
                null,
                null,
                null
        );

        cursor.moveToNext();

        Map<String, String> entry = new HashMap<String, String>();
        entry.put("name", cursor.getString(1));
        entry.put("last_updated", cursor.getString(4));

        cursor.close();
        db.close();
        mDbHelper.close();

        return entry;

    }

    /**
     * Inserts name, size and, for manifest version 2 or higher, bundle_keys; SQLiteDatabase.insert
     * returns the new row id, or -1 on error.
     */
    public long createEntry(JSONObject fileEntryObj) {
        ManifestEntryDbHelper mDbHelper;
        SQLiteDatabase db;

        mDbHelper = new ManifestEntryDbHelper(context);
        db = mDbHelper.getWritableDatabase();

        ContentValues values = this.modifyEntry(fileEntryObj, false);

        // Insert the new row, returning the primary key value of the new row
        long newRowId = db.insert("manifest_entry", ManifestEntryContract.ManifestEntry.COLUMN_NAME_NULLABLE, values);

        db.close();
        mDbHelper.close();

        return newRowId;
    }

    /**
     * Empties manifest_entry and then manifest_detail, each through its own helper; an SQLite
     * error on the first table is logged and the second is still cleared.
     */
    public void clearDB() {
        ManifestEntryDbHelper mDbHelper;
        SQLiteDatabase db;

        mDbHelper = new ManifestEntryDbHelper(context);
        db = mDbHelper.getWritableDatabase();
        try{
            db.delete("manifest_entry", null, null);
        } catch(SQLiteException e) {
            Log.d(TAG, "unable to delete manifest entries");
            Log.e(TAG, e.toString());
        }
        db.close();
        mDbHelper.close();

        ManifestDetailDbHelper manifestDetailDbHelper;
        SQLiteDatabase manifestDetailDb;

        manifestDetailDbHelper = new ManifestDetailDbHelper(context);
        manifestDetailDb = manifestDetailDbHelper.getWritableDatabase();
        try{
            manifestDetailDb.delete("manifest_detail", null, null);
        } catch(SQLiteException e) {
            Log.d(TAG, "unable to delete manifest detail");
            Log.e(TAG, e.toString());
        }
        manifestDetailDb.close();
        manifestDetailDbHelper.close();
    }


    /**
     * Drops the key from the stored list, then removes files no remaining bundle needs. For
     * example, stored "initial,maps,tours" with "maps" deleted builds "initial,tours," and trims
     * it to "initial,tours". A row with keys "maps,tours" stays because "tours" is still needed,
     * while a row keyed only "maps" loses its file and its rows.
     */
    public void deleteBundle(String bundleKey, CallbackContext callbackContext) {
        Bugsnag.leaveBreadcrumb("deleteBundle");

        SharedPreferences sharedPref = this.context.getSharedPreferences(TSWrapper.TS_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        String bundlesNeededValue = sharedPref.getString("bundlesNeeded", "");
        String[] bundlesNeeded = bundlesNeededValue.split(",");
        String newBundlesNeededValue = "";
        //reconstruct all needed bundles except the bundle key to delete
        for(int n = 0; n < bundlesNeeded.length; n++) {
            if(!bundlesNeeded[n].equals(bundleKey)){
                newBundlesNeededValue = newBundlesNeededValue + bundlesNeeded[n] + ",";
            }

        }

        // drop the trailing comma that the loop leaves
        if(newBundlesNeededValue.endsWith(",")){
            // A key that is absent leaves the list unchanged apart from the trim.
            newBundlesNeededValue = newBundlesNeededValue.substring(0, newBundlesNeededValue.length() - 1);
        }

        Log.d(TAG, "NEW bundlesNeeded value " + newBundlesNeededValue);
        // store the new needed bundles key
        editor.putString("bundlesNeeded", newBundlesNeededValue);
        editor.apply();

        // iterate over the manifest entries of the bundle, check their bundle keys against what is still needed
        ManifestEntryDbHelper mDbHelper;
        SQLiteDatabase db;

        mDbHelper = new ManifestEntryDbHelper(context);
        db = mDbHelper.getWritableDatabase();
        // Query Manifest Entry table for entries whose bundle keys contain the bundle key
        Cursor entriesWithBundleKey = db.query(
                "manifest_entry",
                new String[] { "name", "bundle_keys" },
                "bundle_keys like ?",
                new String[] { "%"+bundleKey+"%" },
                null,
                null,
                null
        );
        boolean isInBundles = false;
        while (entriesWithBundleKey.moveToNext()) {
            isInBundles = false;
            //see if these entry's bundle keys are present in newly defined bundlesNeeded
            String[] newBundlesNeeded = newBundlesNeededValue.split(",");
            String[] entryBundles = entriesWithBundleKey.getString(1).split(",");
            for(int i = 0; i < newBundlesNeeded.length; i++) {
                for (int j = 0; j < entryBundles.length; j++) {
                    if(newBundlesNeeded[i].equals(entryBundles[j])) {
                        isInBundles = true;
                    }
                }
            }
            // If not, delete file and remove from db
            if(!isInBundles) {
                Log.d(TAG, "Deleting" + entriesWithBundleKey.getString(0));
                File delFile = new File(context.getFilesDir() + this.getInternalPath() + entriesWithBundleKey.getString(0));
                try {
                    // Uses the same containment rule as downloads; a path outside "www" is not
                    // deleted from disk, but its rows are still removed.
                    if (isInsideDir(new File(context.getFilesDir() + this.getInternalPath()), delFile)) {
                        delFile.delete();
                    }
                    // Logs every row with this name before deletion, for diagnosis only.
                    Cursor searchEntry = db.query(
                            "manifest_entry",
                            new String[] { "name", "bundle_keys", "last_updated", "md5" },
                            "name = ?",
                            new String[] { entriesWithBundleKey.getString(0) },
                            null,
                            null,
                            null
                    );
                while (searchEntry.moveToNext()) {
                    Log.d(TAG, "\nName :" + searchEntry.getString(0)+" \n Bundle_Keys: " + searchEntry.getString(1)+"\nLast Updated: " + searchEntry.getString(2)+ "\nMD5: " + searchEntry.getString(3));
                    }
                searchEntry.close();


                // Removes every row with this name while the outer cursor over the same table is
                // still open.
                int rows = db.delete(
                        "manifest_entry",
                        "name= ?",
                        new String[] { entriesWithBundleKey.getString(0) }
                );
                Log.d(TAG, "deleting entry: " + entriesWithBundleKey.getString(0) + " rows affected " + rows);
                } catch(Exception e) {
                    Log.e(TAG, "exception", e);
                }
            }
        }
        entriesWithBundleKey.close();




        db.close();
        mDbHelper.close();

        JSONObject response = new JSONObject();
        try {
            response.put("success", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Replies success once the loop ends; per-row failures appear only in the log.
        callbackContext.success(response.toString()); // Thread-safe.
    }

    /**
     * Writes md5, last_updated and last_updated_ISO to every row with the entry's name and returns
     * how many changed. fileDownloaded calls it only after a complete write, so the database
     * records a version only once its file is on disk.
     */
    public int updateEntry(JSONObject fileEntryObj) throws JSONException {
        ManifestEntryDbHelper mDbHelper;
        SQLiteDatabase db;

        mDbHelper = new ManifestEntryDbHelper(context);
        db = mDbHelper.getWritableDatabase();

        ContentValues values = this.modifyEntry(fileEntryObj, true);

        String whereClause = "name = ?";
        String[] whereArgs = { values.getAsString("name") };

        int rowsUpdated = db.update("manifest_entry", values, whereClause, whereArgs);

        db.close();
        mDbHelper.close();

        return rowsUpdated;
    }

    /**
     * Builds the column values from a manifest file entry, storing size as a string. bundle_keys
     * is included only for manifest version 2 or higher, and full_update adds md5 and both
     * timestamps. On a JSONException it logs and returns what was set so far, so an entry without
     * "md5" yields only name, size and bundle_keys.
     */
    public ContentValues modifyEntry(JSONObject fileEntryObj, boolean full_update) {
        // Create a new map of values, where column names are the keys
        ContentValues values = new ContentValues();
        try {
            values.put("name", fileEntryObj.getString("name"));
            values.put("size", fileEntryObj.getString("size"));
            if(Integer.parseInt(this.manifestVersion) >= 2) {
                values.put("bundle_keys", fileEntryObj.getString("bundle_keys"));
            }

            if(full_update) {
                values.put("md5", fileEntryObj.getString("md5"));
                values.put("last_updated", fileEntryObj.getInt("last_updated"));
                values.put("last_updated_ISO", fileEntryObj.getString("last_updated_ISO"));
            }
        } catch (JSONException e) {
            Log.e(TAG, "exception", e);
        }

        return values;
    }

    /**
     * Runs the check on the Cordova thread pool because it blocks on network and database work.
     * The reply is always delivered through success(), with a success field of 1 or 0 inside it.
     */
    public void checkForUpdate(boolean force_check_full, final CallbackContext callbackContext) {
        Bugsnag.leaveBreadcrumb("checkForUpdate");
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                JSONObject response = new JSONObject();
                try {
                    response.put("success", 1);
                    response.put("needsUpdate", _checkForUpdate(force_check_full));
                    response.put("bytesToRead", bytesToRead);
                } catch (JSONException | FailedManifestException e) {
                    Log.e(TAG, "checkForUpdate: " + e.toString());
                    try {
                        response.put("success", 0);
                        response.put("error", "Unable to get manifest");
                    } catch (JSONException e2) {
                        Log.e(TAG, "checkForUpdate: " + e2.toString());
                    }
                }
                callbackContext.success(response.toString()); // Thread-safe.
            }
        });
    }

    /**
     * Opens the database into the shared db and mDbHelper fields; the caller has to close the
     * cursor and then call closeManifestDB. An empty selection adds no WHERE clause.
     */
    private Cursor _getManifestFromDB() {
        mDbHelper = new ManifestDetailDbHelper(context);
        db = mDbHelper.getWritableDatabase();


        String[] projection = {
                "_id",
                "base_url",
                "manifest_version",
                "last_updated_ISO",
                "last_updated"
        };

        String selection = "";
        String[] selectionArgs = {};

        return db.query(
                "manifest_detail",
                projection,
                selection,
                selectionArgs,
                null,
                null,
                null
        );
    };

    /**
     * Closes whatever helper and database the last _getManifestFromDB opened.
     */
    private void closeManifestDB() {
        mDbHelper.close();
        db.close();
    };

    /**
     * Returns an empty object when no row exists; _checkForUpdate relies on has("last_updated")
     * and has("manifest_version") to detect that case. last_updated is stored as an int and the
     * other fields as strings.
     */
    public JSONObject getManifestFromDB() {
        Cursor cursor = this._getManifestFromDB();

        JSONObject oldManifest = new JSONObject();

        if(cursor.moveToFirst()) {
            try {
                oldManifest.put("_id", cursor.getString(0));
                oldManifest.put("base_url", cursor.getString(1));
                oldManifest.put("manifest_version", cursor.getString(2));
                oldManifest.put("last_updated_ISO", cursor.getString(3));
                oldManifest.put("last_updated", cursor.getInt(4));
            } catch(JSONException e) {
                Log.e(TAG, "exception", e);
            }
        }

        cursor.close();
        this.closeManifestDB();
        return oldManifest;
    }

    /**
     * Blocking fetch that needs okClient and manifestTimestampUrl; try-with-resources closes the
     * response on every path, and both network and parse errors become FailedManifestException.
     */
    public JSONObject getManifestTimestamp() throws FailedManifestException {
        Bugsnag.leaveBreadcrumb("getManifestTimestamp");

        Request manifestRequest = new Request.Builder()
                .url(this.manifestTimestampUrl)
                .build();

        try (Response response = this.okClient.newCall(manifestRequest).execute()) {

            if (!response.isSuccessful()) throw new IOException("Unexpected code " + response);
            String manifestStr = response.body().string();
            JSONObject manifestJSONObj;
            try {
                manifestJSONObj = new JSONObject(manifestStr);
                // Stored only after a successful parse, so a failed fetch keeps the previous
                // value.
                this.downloadedManifestTimestamp = manifestJSONObj;
                return manifestJSONObj;
            } catch (JSONException e) {
                Log.e(TAG, e.toString());
                throw new FailedManifestException(e.toString());
            }
        } catch (IOException e) {
            Log.e(TAG, e.toString());
            throw new FailedManifestException(e.toString());
        }
    }

    /**
     * Resolves a relative manifest_url by replacing the timestamp file name in the timestamp URL:
     * "x/tsmanifest-timestamp.json" with "bundle-maps.json" gives "x/bundle-maps.json". Nothing is
     * stored; the parsed manifest is returned to the caller.
     */
    public JSONObject getBundleManifest(String bundleManifestUrl) throws FailedManifestException {
        Bugsnag.leaveBreadcrumb("getBundleManifest");
        String bundleUrl = this.manifestTimestampUrl.replace("tsmanifest-timestamp.json", bundleManifestUrl);
        Request bundleManifestRequest = new Request.Builder()
                .url(bundleUrl)
                .build();

        try (Response response = this.okClient.newCall(bundleManifestRequest).execute()) {

            if (!response.isSuccessful()) throw new IOException("Unexpected code " + response);
            String manifestStr = response.body().string();
            try {
                return new JSONObject(manifestStr);
            } catch (JSONException e) {
                Log.e(TAG, e.toString());
                throw new FailedManifestException(e.toString());
            }
        } catch (IOException e) {
            Log.e(TAG, e.toString());
            throw new FailedManifestException(e.toString());
        }
    }

    /**
     * Never reads str; it opens the system Settings screen with request code 0 and replies success
     * right away.
     */
    public void sendBroadcastStr(String str, CallbackContext callbackContext) {
        Log.d(TAG,"sendBroadcastStr");
         cordova.getActivity().startActivityForResult(new Intent(android.provider.Settings.ACTION_SETTINGS), 0);
        JSONObject response = new JSONObject();
       try {
            response.put("success", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        callbackContext.success(response.toString()); // Thread-safe.
    }
}
