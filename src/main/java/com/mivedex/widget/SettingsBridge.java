/*
 * Forwards each call from the settings page's script to one of Widget's static edit helpers. The
 * constructor keeps nothing, so every bridge instance acts on the same static selection in Widget.
 */
package com.mivedex.widget;

import android.content.Context;
import android.webkit.JavascriptInterface;

/**
 * The JavaScript object "Android" of the settings page. Each method is one edit action and hands
 * it to Widget's static helpers, which work on Widget.selectedView.
 */
public class SettingsBridge
{
    public SettingsBridge(Context context)
    {
    }
    @JavascriptInterface
    public void resizeSelectedView(int height)
    {
        Widget.resizeSelectedView(height);
    }
    @JavascriptInterface
    public void hideSettingsView()
    {
        Widget.hideSettingsView();
    }
    @JavascriptInterface
    public void restoreSelectedHeight()
    {
        Widget.restoreSelectedHeight();
    }
    @JavascriptInterface
    public void discardSelection()
    {
        Widget.discardSelection();
    }
    @JavascriptInterface
    public void startAddWidget()
    {
        Widget.startAddWidget();
    }
}
