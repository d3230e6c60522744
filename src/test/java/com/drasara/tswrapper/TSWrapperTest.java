package com.drasara.tswrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.drasara.northporthistorical.MainActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TSWrapperTest {
    private MainActivity activity;
    private SystemWebView webView;
    private CordovaPlugin plugin;

    /** Stands in for the JavaScript side of Cordova's bridge, which receives each result. */
    private static class Results extends CallbackContext {
        final LinkedBlockingQueue<PluginResult> queue = new LinkedBlockingQueue<>();

        Results() {
            super("test", null);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            queue.add(result);
        }
    }

    @Before
    public void startApp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(100);
        plugin = webView.getCordovaWebView().getPluginManager().getPlugin("TSWrapper");
    }

    /** Calls the action as the bridge does and waits for its answer, running UI-thread work. */
    private PluginResult exec(String action, Object... args) throws Exception {
        Results results = new Results();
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
        assertEquals(result.getStrMessage(), PluginResult.Status.OK.ordinal(), result.getStatus());
        return new JSONObject(result.getStrMessage());
    }

    @Test
    public void startCreatesPluginThatAnswersWrapperVersion() throws Exception {
        assertTrue(plugin instanceof TSWrapper);
        JSONObject version = answer("getWrapperVersion");
        assertEquals(1, version.getInt("success"));
        assertEquals(5, version.getInt("wrapperVersion"));
    }
}
