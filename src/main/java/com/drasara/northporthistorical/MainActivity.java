/*
 * Starts the Cordova activity with Bugsnag error reporting and loads the configured launch page;
 * loadInternal later points the web view at the index.html that TSWrapper keeps under the app's
 * files dir.
 */
package com.drasara.northporthistorical;

import android.os.Bundle;

import com.bugsnag.android.Bugsnag;
import com.drasara.tswrapper.TSWrapper;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // TSWrapper leaves Bugsnag breadcrumbs from its first action, so Bugsnag is set up before
        // loadUrl starts the plug-ins.
        Bugsnag.init(this);
        loadUrl(launchUrl);
    }

    /** Loads the content that TSWrapper downloaded into the app's files dir. */
    public void loadInternal() {
        loadUrl("file://" + getFilesDir().getAbsolutePath() + TSWrapper.getInternalPath() + "index.html");
    }
}
