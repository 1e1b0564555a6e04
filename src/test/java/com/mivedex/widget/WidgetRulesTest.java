/*
 * Covers the edge cases the features rest on: a repeated create, labels that are not JSON, an
 * unknown action, a provider with a configure activity, a cancelled pick or configuration, and
 * load's skipping of an unchanged saved list. Each test uses a fresh HostApp and reads Widget's
 * static views.
 */
package com.mivedex.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules and branches that the features rest on. */
@RunWith(RobolectricTestRunner.class)
public class WidgetRulesTest
{
    HostApp app = new HostApp();

    @Test
    public void aSecondCreateOnlyRelabelsAndSwitchesTheScrollButtons()
    {
        app.create("470", "1");
        View overlay = Widget.overlayLayout;
        String labels = "{\"widget_up\":\"Haut\",\"widget_down\":\"Bas\",\"widget_add\":\"Ajouter\",\"current_lang\":\"fr\"}";
        // Paddings of 50 with design height 470 would give 50 px, yet the top padding stays 10.
        // The second create therefore keeps the first paddings and overlay, and only replaces
        // labels and the scroll switch.
        assertEquals("ok", app.call("create", HostApp.args("50", "50", "470", "0", labels)));
        assertSame(overlay, Widget.overlayLayout);
        assertEquals(10, overlay.getPaddingTop());
        assertEquals("Ajouter", Widget.addButton.getText().toString());
        assertEquals("Bas", Widget.downButton.getText().toString());
        // Scroll switch 0 leaves Up and Down INVISIBLE.
        assertEquals(View.INVISIBLE, Widget.upButton.getVisibility());
        assertEquals(View.INVISIBLE, Widget.downButton.getVisibility());
    }

    @Test
    public void badLabelsLeaveTheLabelsEmpty()
    {
        // Labels that fail to parse still give an ok answer, and every button text is left empty.
        assertEquals("ok", app.call("create", HostApp.args("10", "20", "470", "1", "{not json")));
        assertEquals("", Widget.addButton.getText().toString());
        assertEquals("", Widget.upButton.getText().toString());
    }

    @Test
    public void anUnknownActionIsInvalid()
    {
        // resize is not an action the plugin knows, so execute returns false and the answer is
        // INVALID_ACTION's message.
        assertEquals("Invalid action", app.call("resize", "[]"));
    }

    @Test
    public void aProviderWithAConfigureActivityIsConfiguredFirst()
    {
        app.create("470", "0");
        ComponentName setup = new ComponentName("com.example.widgets", "Setup");
        AppWidgetProviderInfo weather = app.install("Weather", setup);
        Widget.addButton.performClick();
        int id = app.pick(weather);
        // After the pick, the plugin starts the configure activity for that id and adds nothing
        // until that activity returns RESULT_OK.
        Intent configure = app.started().intent;
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE, configure.getAction());
        assertEquals(setup, configure.getComponent());
        assertEquals(id, configure.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertEquals(0, Widget.widgetContainer.getChildCount());
        shadowOf(app.activity).receiveResult(configure, Activity.RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        HostApp.idle();
        assertEquals(1, Widget.widgetContainer.getChildCount());
    }

    @Test
    public void aCancelledPickOrConfigurationAddsNothingAndAnswers()
    {
        app.create("470", "0");
        HostApp.Call call = app.send("add_widget_settings", "[]");
        Intent pick = app.started().intent;
        // A cancelled pick still answers ok, adds nothing and leaves the add button shown.
        shadowOf(app.activity).receiveResult(pick, Activity.RESULT_CANCELED, new Intent().putExtras(pick));
        assertEquals("ok", call.answer());
        assertEquals(0, Widget.widgetContainer.getChildCount());
        assertEquals(View.VISIBLE, Widget.addButton.getVisibility());
        // A configuration activity that is backed out of returns no data
        call = app.send("add_widget_settings", "[]");
        app.pick(app.install("Weather", new ComponentName("com.example.widgets", "Setup")));
        // This cancel comes with null data, and the call still answers ok.
        shadowOf(app.activity).receiveResult(app.started().intent, Activity.RESULT_CANCELED, null);
        assertEquals("ok", call.answer());
        assertEquals(0, Widget.widgetContainer.getChildCount());
    }

    @Test
    public void loadSkipsTheLastKeyButNeverTheEmptyOne()
    {
        app.create("470", "0");
        AppWidgetProviderInfo clock = app.install("Clock", null);
        String saved = "com.example.widgets!#!Clock!#!150!#!Clock!#!7!!#!!";
        app.call("load", HostApp.args(saved));
        View loaded = Widget.widgetContainer.getChildAt(0);
        // Loading the same text again answers ok but keeps the same view, so the list is not
        // rebuilt.
        assertEquals("ok", app.call("load", HostApp.args(saved)));
        assertSame(loaded, Widget.widgetContainer.getChildAt(0));
        // An added widget empties the last key, and an empty key is loaded all the same
        HostApp.Call call = app.send("add_widget_settings", "[]");
        app.pick(clock);
        call.answer();
        assertEquals("ok", app.call("load", HostApp.args("")));
        assertEquals(0, Widget.widgetContainer.getChildCount());
        assertEquals(View.VISIBLE, Widget.addButton.getVisibility());
        // Saving an empty list gives empty text.
        assertEquals("", app.call("save", "[]"));
    }
}
