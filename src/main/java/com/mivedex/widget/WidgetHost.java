/*
 * Gives the overlay an AppWidgetHost under the host id the caller passes, with no behaviour of its
 * own.
 */
package com.mivedex.widget;

import android.appwidget.AppWidgetHost;
import android.content.Context;

/**
 * The AppWidgetHost that owns the widget ids of the overlay. Widget creates it in "create" and
 * uses only what AppWidgetHost offers.
 */
public class WidgetHost extends AppWidgetHost
{
    public WidgetHost(Context context, int hostId)
    {
        super(context, hostId);
    }
}
