/*
 * Each test gets a fresh HostApp, creates the overlay, then drives one feature through plugin
 * calls, clicks on Widget's static views or the settings bridge. It then checks the views Widget
 * leaves behind. The helpers read children and heights of Widget.widgetContainer and reach the
 * settings page web view inside Widget.settingsLayout. Because Widget's views are static, each
 * test reads them only after its own create.
 */
package com.mivedex.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAppWidgetHost;

/** One test a feature, each through the example host app as an app's JavaScript calls the plugin. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TouchRecordingWebView.class)
public class WidgetFeaturesTest
{
    /**
     * A saved list holding one record for provider com.example.widgets and class Clock, with
     * height 150 and widget id 7, as loadRebuildsTheSavedList reads them back.
     */
    static final String ONE_CLOCK = "com.example.widgets!#!Clock!#!150!#!Clock!#!7!!#!!";
    /**
     * Records simply follow one another, and save must give back exactly this text after load.
     */
    static final String CLOCK_AND_NOTES = ONE_CLOCK + "com.example.widgets!#!Notes!#!120!#!Notes!#!9!!#!!";
    /**
     * A field initializer, so JUnit's new instance per test gives each test its own app and a
     * reset Widget state.
     */
    HostApp app = new HostApp();

    static boolean shown(View view)
    {
        return view.getVisibility() == View.VISIBLE;
    }
    static int height(int index)
    {
        return Widget.widgetContainer.getChildAt(index).getHeight();
    }
    /** Long-presses a widget and returns the settings page's Android object. */
    static SettingsBridge openSettings(int index)
    {
        // The long press opens the settings page, and idle runs the posted setup before the page's
        // Android interface is read.
        Widget.widgetContainer.getChildAt(index).performLongClick();
        HostApp.idle();
        return (SettingsBridge) shadowOf(page()).getJavascriptInterface("Android");
    }
    static WebView page()
    {
        // The settings page is the first child of settingsLayout.
        return (WebView) Widget.settingsLayout.getChildAt(0);
    }

    @Test
    public void createBuildsTheHiddenOverlay()
    {
        // Robolectric's screen is 470 px high: a design height of 940 halves the paddings
        assertEquals("ok", app.create("940", "1"));
        // The overlay must share the web view's parent so that it lies over the web view.
        ViewGroup root = (ViewGroup) Widget.webViewView.getParent();
        assertSame(root, Widget.overlayLayout.getParent());
        assertFalse(shown(Widget.overlayLayout));
        assertEquals(5, Widget.overlayLayout.getPaddingTop());
        assertEquals(10, Widget.overlayLayout.getPaddingBottom());
        assertEquals("Up", Widget.upButton.getText().toString());
        assertEquals("Down", Widget.downButton.getText().toString());
        assertEquals("Add", Widget.addButton.getText().toString());
        assertEquals("en", Widget.currentLang);
        assertTrue(shown(Widget.upButton) && shown(Widget.downButton) && shown(Widget.addButton));
        assertSame(Widget.widgetContainer, Widget.scrollView.getChildAt(0));
        // create also starts the host listening for widget updates.
        assertTrue(((ShadowAppWidgetHost) Shadow.extract(app.plugin.host)).isListening());
    }

    @Test
    public void showTransparencyAndHide()
    {
        app.create("470", "0");
        // transparency 82 shows the overlay with alpha 0.82; show then sets alpha back to 1.
        app.call("transparency", HostApp.args("82"));
        assertTrue(shown(Widget.overlayLayout));
        assertEquals(0.82f, Widget.overlayLayout.getAlpha(), 0.001f);
        assertNull(app.call("show", "[]"));
        assertTrue(shown(Widget.overlayLayout));
        assertEquals(1f, Widget.overlayLayout.getAlpha(), 0.001f);
        app.call("hide", "[]");
        assertFalse(shown(Widget.overlayLayout));
    }

    @Test
    public void paddingScalesByTheScreenHeightOverTheDesignHeight()
    {
        app.create("470", "0");
        // The paddings scale by 470 / design height. A design of 940 halves them (10 to 5, 20 to
        // 10), and 235 doubles them (30 to 60, 5 to 10).
        app.call("padding", HostApp.args("10", "20", "940"));
        assertEquals(5, Widget.overlayLayout.getPaddingTop());
        assertEquals(10, Widget.overlayLayout.getPaddingBottom());
        app.call("padding", HostApp.args("30", "5", "235"));
        assertEquals(60, Widget.overlayLayout.getPaddingTop());
        assertEquals(10, Widget.overlayLayout.getPaddingBottom());
    }

    @Test
    public void addWidgetFromTheAddButtonAndFromAddWidgetSettings()
    {
        app.create("470", "0");
        AppWidgetProviderInfo clock = app.install("Clock", null);
        // The add button starts the picker; pick then binds Clock and hands back the result.
        Widget.addButton.performClick();
        int first = app.pick(clock);
        assertEquals(1, Widget.widgetContainer.getChildCount());
        // Half of the 470 px screen between the paddings 10 and 20
        assertEquals(220, height(0));
        // While the list holds a widget, the add button is hidden.
        assertFalse(shown(Widget.addButton));
        // add_widget_settings answers only after the pick, so send is used here and the answer is
        // read afterwards.
        HostApp.Call call = app.send("add_widget_settings", "[]");
        // The id is first + 1 because pick told the host to allocate the id after the first one.
        assertEquals(first + 1, app.pick(clock));
        assertEquals("ok", call.answer());
        assertEquals(2, Widget.widgetContainer.getChildCount());
    }

    @Test
    public void saveListsEachWidgetInOrder()
    {
        app.create("470", "0");
        app.install("Clock", null);
        app.install("Notes", null);
        app.call("load", HostApp.args(CLOCK_AND_NOTES));
        assertEquals(CLOCK_AND_NOTES, app.call("save", "[]"));
    }

    @Test
    public void loadRebuildsTheSavedList()
    {
        app.create("470", "0");
        app.install("Clock", null);
        app.install("Notes", null);
        // The provider of the last one is no longer installed
        String saved = CLOCK_AND_NOTES + "com.example.widgets!#!Gone!#!100!#!Gone!#!11!!#!!";
        assertEquals("ok", app.call("load", HostApp.args(saved)));
        // The record whose provider is missing is skipped, which leaves two widgets.
        assertEquals(2, Widget.widgetContainer.getChildCount());
        assertEquals(150, height(0));
        assertEquals(120, height(1));
        assertEquals(7, ((AppWidgetHostView) Widget.widgetContainer.getChildAt(0)).getAppWidgetId());
        assertEquals(9, ((AppWidgetHostView) Widget.widgetContainer.getChildAt(1)).getAppWidgetId());
        assertFalse(shown(Widget.addButton));
        // An app that may not bind widgets asks the user, and adds the widget once allowed
        shadowOf(AppWidgetManager.getInstance(app.activity)).setAllowedToBindAppWidgets(false);
        assertEquals("ok", app.call("load", HostApp.args(ONE_CLOCK)));
        // Without bind permission, the plugin starts ACTION_APPWIDGET_BIND for id 7 and adds
        // nothing until the result comes back.
        Intent bind = app.started().intent;
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_BIND, bind.getAction());
        assertEquals(7, bind.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertEquals(0, Widget.widgetContainer.getChildCount());
        // The result copies the bind intent's extras, so it carries id 7 back.
        shadowOf(app.activity).receiveResult(bind, Activity.RESULT_OK, new Intent().putExtras(bind));
        HostApp.idle();
        assertEquals(7, ((AppWidgetHostView) Widget.widgetContainer.getChildAt(0)).getAppWidgetId());
    }

    @Test
    public void destroyRemovesTheOverlayAndStopsTheHost()
    {
        app.create("470", "0");
        app.install("Clock", null);
        app.call("load", HostApp.args(ONE_CLOCK));
        View overlay = Widget.overlayLayout;
        ShadowAppWidgetHost host = Shadow.extract(app.plugin.host);
        // destroy empties the list, detaches the overlay and stops the host from listening.
        assertEquals("ok", app.call("destroy", "[]"));
        assertEquals(0, Widget.widgetContainer.getChildCount());
        assertNull(overlay.getParent());
        assertFalse(host.isListening());
        // A create after destroy builds a new overlay under the web view's parent instead of
        // reusing the detached one.
        app.create("470", "0");
        assertNotSame(overlay, Widget.overlayLayout);
        assertSame(Widget.webViewView.getParent(), Widget.overlayLayout.getParent());
    }

    @Test
    public void editAWidgetOnTheSettingsPage()
    {
        app.create("470", "0");
        app.install("Clock", null);
        app.call("load", HostApp.args(ONE_CLOCK + ONE_CLOCK));
        SettingsBridge android = openSettings(0);
        // The page URL carries the widget's height of 150, the 470 px screen height as max and the
        // current language.
        assertEquals("file:///android_asset/www/settings_widget.html?height=150&max=470&current_lang=en", shadowOf(page()).getLastLoadedUrl());
        // resizeSelectedView changes the height live; restoreSelectedHeight then puts 150 back and
        // closes the page.
        android.resizeSelectedView(300);
        HostApp.idle();
        assertEquals(300, height(0));
        android.restoreSelectedHeight();
        HostApp.idle();
        assertEquals(150, height(0));
        assertNull(Widget.settingsLayout.getParent());
        android = openSettings(0);
        android.resizeSelectedView(200);
        // hideSettingsView closes the page and keeps the new 200 px height.
        android.hideSettingsView();
        HostApp.idle();
        assertEquals(200, height(0));
        assertNull(Widget.settingsLayout.getParent());
        // startAddWidget closes the page and starts the widget picker.
        openSettings(1).startAddWidget();
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_PICK, app.started().intent.getAction());
        assertNull(Widget.settingsLayout.getParent());
        // discardSelection removes the selected widget. One widget remains, so the add button
        // stays hidden.
        openSettings(1).discardSelection();
        HostApp.idle();
        assertEquals(1, Widget.widgetContainer.getChildCount());
        assertFalse(shown(Widget.addButton));
        openSettings(0);
        // hide also closes a settings page that is open.
        app.call("hide", "[]");
        assertNull(Widget.settingsLayout.getParent());
        // Discarding the last widget empties the list and shows the add button again.
        openSettings(0).discardSelection();
        HostApp.idle();
        assertEquals(0, Widget.widgetContainer.getChildCount());
        assertTrue(shown(Widget.addButton));
    }

    @Test
    public void theSettingsPageCallsTheBridgesJavascriptInterface() throws Exception
    {
        Set<String> offered = new TreeSet<String>();
        // Gathers the names of the @JavascriptInterface methods and every Android.name( call in
        // www/settings_widget.html, read relative to the working directory. Requiring the two sets
        // to be equal makes a renamed, removed or uncalled bridge method fail here.
        for(Method method : SettingsBridge.class.getMethods())
        {
            if(method.isAnnotationPresent(JavascriptInterface.class)) offered.add(method.getName());
        }
        Set<String> called = new TreeSet<String>();
        Matcher call = Pattern.compile("Android\\.(\\w+)\\(").matcher(new String(Files.readAllBytes(Paths.get("www/settings_widget.html")), "UTF-8"));
        while(call.find()) called.add(call.group(1));
        assertEquals(offered, called);
    }

    @Test
    public void scrollButtonsShowWhileTheListCanScrollThatWay()
    {
        // Scroll switch 1 turns the Up and Down buttons on.
        app.create("470", "1");
        app.install("Clock", null);
        // Three widgets of 220 px in a list of 440 px: 220 px to scroll
        String clock = "com.example.widgets!#!Clock!#!220!#!Clock!#!7!!#!!";
        app.call("load", HostApp.args(clock + clock + clock));
        // At the top, only Down is shown.
        assertFalse(shown(Widget.upButton));
        assertTrue(shown(Widget.downButton));
        // A third of the 470 px screen a press, animated as on a device
        Widget.downButton.performClick();
        drawFrames();
        // 470 / 3 = 156 px for one press, using integer division.
        assertEquals(156, Widget.scrollView.getScrollY());
        assertTrue(shown(Widget.upButton) && shown(Widget.downButton));
        Widget.downButton.performClick();
        drawFrames();
        // The second press would reach 312 but stops at the 220 px maximum, so Down is hidden
        // there.
        assertEquals(220, Widget.scrollView.getScrollY());
        assertTrue(shown(Widget.upButton));
        assertFalse(shown(Widget.downButton));
        Widget.upButton.performClick();
        drawFrames();
        // One press back up gives 220 - 156 = 64.
        assertEquals(64, Widget.scrollView.getScrollY());
        assertTrue(shown(Widget.upButton) && shown(Widget.downButton));
    }
    /** Runs a second of frames: what a device's drawing does for the scroll view's animation. */
    static void drawFrames()
    {
        // idleFor moves the clock on one second so the scroller's animation ends, and
        // computeScroll then applies its position to the scroll view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Widget.scrollView.computeScroll();
        HostApp.idle();
    }

    @Test
    public void touchesOnTheListReachTheWebView()
    {
        app.create("470", "0");
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0);
        // A touch on the list reaches the web view, where TouchRecordingWebView records it.
        Widget.scrollView.dispatchTouchEvent(down);
        assertSame(down, shadowOf(Widget.webViewView).getLastTouchEvent());
        MotionEvent up = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0);
        Widget.dispatchTouchToWebView(up);
        // idle runs any work the dispatch posted before the check.
        HostApp.idle();
        assertSame(up, shadowOf(Widget.webViewView).getLastTouchEvent());
    }
}
