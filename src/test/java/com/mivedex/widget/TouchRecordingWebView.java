/*
 * WidgetFeaturesTest installs this shadow through @Config. @Filter lets the real
 * WebView.onTouchEvent run as well, and super records the event for getLastTouchEvent.
 */
package com.mivedex.widget;

import android.view.MotionEvent;
import android.webkit.WebView;

import org.robolectric.annotation.Filter;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric's WebView, whose getLastTouchEvent also counts the events given to WebView.onTouchEvent. */
@Implements(WebView.class)
public class TouchRecordingWebView extends ShadowWebView
{
    @Filter
    @Override
    protected void onTouchEvent(MotionEvent event)
    {
        super.onTouchEvent(event);
    }
}
