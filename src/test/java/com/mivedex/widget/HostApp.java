/*
 * Test harness that every test shares. The constructor resets Widget's static state, starts
 * MainActivity and finds the plugin instance. call and send run a plugin action on a thread of
 * their own, as Cordova's bridge would, while idle drains the main looper so that any UI work the
 * plugin posts gets done. install and pick play the installed providers and the system widget
 * picker, so widgets can be added without a device.
 */
package com.mivedex.widget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.os.Looper;

import com.mivedex.widget.example.MainActivity;

import java.util.Arrays;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetHost;

/**
 * Starts the example host app under Robolectric, sends calls to the plugin the way the JavaScript
 * bridge does (from a second thread, while the main looper runs) and does the widget picker's part.
 */
public class HostApp
{
    /**
     * The labels JSON that create takes last. Tests expect Up, Down and Add on the buttons and en
     * in Widget.currentLang.
     */
    public static final String LABELS = "{\"widget_up\":\"Up\",\"widget_down\":\"Down\",\"widget_add\":\"Add\",\"current_lang\":\"en\"}";
    public final MainActivity activity;
    public final Widget plugin;

    public HostApp()
    {
        // The plugin's state is static and outlives one app in the test process
        Widget.lastLoadedKey = "";
        Widget.inEditMode = false;
        // setup() drives the activity through create, start, resume and visible, so the Cordova
        // web view and its plugins exist before the lookup below.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Takes the engine view with id 100 and asks its plugin manager for the Widget instance
        // that the app itself created.
        plugin = (Widget) ((CordovaWebViewEngine.EngineView) activity.findViewById(100)).getCordovaWebView().getPluginManager().getPlugin("Widget");
        // As after the user let the app bind widgets
        shadowOf(AppWidgetManager.getInstance(activity)).setAllowedToBindAppWidgets(true);
    }
    /**
     * Builds the JSON array text that execute receives. For example, args("10", "20") gives
     * ["10","20"], with the values kept as strings.
     */
    public static String args(Object... values)
    {
        return new JSONArray(Arrays.asList(values)).toString();
    }
    /** create with paddings 10 and 20 for the given design height, and the given scroll switch */
    public String create(String design, String scroll)
    {
        return call("create", args("10", "20", design, scroll, LABELS));
    }
    public Call send(String action, String args)
    {
        return new Call(action, args);
    }
    /** Sends the call and returns its answer, null for none. */
    public String call(String action, String args)
    {
        return send(action, args).answer();
    }
    public static void idle()
    {
        // Runs every task already due on Robolectric's paused main looper. Without this call,
        // posted UI work stays queued.
        shadowOf(Looper.getMainLooper()).idle();
    }
    /** Waits for the next activity that the plugin starts for a result, as the system would see it. */
    public ShadowActivity.IntentForResult started()
    {
        ShadowActivity.IntentForResult started = null;
        // Polls up to 1000 times, 5 ms apart (about 5 s), because the plugin may start the
        // activity from the bridge thread or from a posted task. It returns null if nothing is
        // started.
        for(int i=0;i<1000 && started==null;i++)
        {
            idle();
            started = shadowOf(activity).getNextStartedActivityForResult();
            try {Thread.sleep(5);} catch(Exception e){}
        }
        return started;
    }
    public AppWidgetProviderInfo install(String className, ComponentName configure)
    {
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName("com.example.widgets", className);
        info.configure = configure;
        info.providerInfo = new ActivityInfo();
        info.providerInfo.applicationInfo = new ApplicationInfo();
        info.providerInfo.nonLocalizedLabel = className;
        shadowOf(AppWidgetManager.getInstance(activity)).addInstalledProvider(info);
        return info;
    }
    /** The picker's part: binds the id of the pick that the plugin started to the provider and hands it back. */
    public int pick(AppWidgetProviderInfo provider)
    {
        Intent pick = started().intent;
        // The id comes from the pick intent the plugin started, or -1 if the intent has none.
        int id = pick.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        ((ShadowAppWidgetHost) Shadow.extract(plugin.host)).setAppWidgetIdToAllocate(id + 1);
        // Binds the id before answering, as the real picker does, so the plugin finds provider
        // info for it.
        shadowOf(AppWidgetManager.getInstance(activity)).bindAppWidgetId(id, provider.provider);
        // Delivers RESULT_OK with the id to the activity, which passes it on to the plugin that
        // started the pick.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        idle();
        return id;
    }

    /**
     * One pending plugin call. answer is volatile because the bridge thread writes it while the
     * test thread reads it.
     */
    public class Call
    {
        volatile String answer;
        final Thread bridge;

        Call(final String action, final String args)
        {
            final CallbackContext callbackContext = new CallbackContext(action, null)
            {
                @Override
                public void sendPluginResult(PluginResult result)
                {
                    // Only the first result counts; any later result is dropped.
                    if(answer==null) answer = result.getStrMessage();
                }
            };
            // execute runs off the main thread, as under Cordova's bridge, which leaves the test
            // thread free to idle the main looper for whatever the plugin posts.
            bridge = new Thread(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        // What PluginManager.exec does with the bridge's call
                        if(!plugin.execute(action, args, callbackContext))
                            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
                    }
                    catch(Exception e)
                    {
                        // An exception turns into an error answer that holds the exception's text.
                        callbackContext.error(String.valueOf(e));
                    }
                }
            });
            bridge.start();
        }
        /** Runs the main looper until the bridge thread is done and the UI thread has run what it posted. */
        public String answer()
        {
            // Up to 2000 rounds of idle plus a 5 ms join (about 10 s), so a bridge thread that
            // waits on UI work still sees the looper turn.
            for(int i=0;i<2000 && bridge.isAlive();i++)
            {
                idle();
                try {bridge.join(5);} catch(Exception e){}
            }
            // A last idle runs whatever the bridge posted just before it ended. The answer stays
            // null if no result was ever sent.
            idle();
            return answer;
        }
    }
}
