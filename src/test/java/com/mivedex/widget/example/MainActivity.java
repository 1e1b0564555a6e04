/*
 * Runs Cordova with the plugin set up from the project's plugin.xml. CordovaActivity's onCreate
 * calls loadConfig, which here parses plugin.xml from the working directory and fills preferences,
 * launchUrl and pluginEntries.
 */
package com.mivedex.widget.example;

import android.os.Bundle;
import android.util.Xml;

import java.io.FileReader;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaActivity;
import org.xmlpull.v1.XmlPullParser;

/**
 * The example host app, as the Cordova CLI generates it. The CLI copies plugin.xml's config-file
 * into res/xml/config.xml; this app reads the project's plugin.xml itself, which gives the same
 * plugin entries.
 */
public class MainActivity extends CordovaActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // launchUrl was set by loadConfig during super.onCreate.
        loadUrl(launchUrl);
    }
    @Override
    protected void loadConfig()
    {
        ConfigXmlParser parser = new ConfigXmlParser();
        try
        {
            XmlPullParser xml = Xml.newPullParser();
            xml.setInput(new FileReader("plugin.xml"));
            parser.parse(xml);
        }
        catch(Exception e)
        {
            // A missing or unreadable plugin.xml makes the activity's creation fail, so every test
            // stops there.
            throw new RuntimeException(e);
        }
        preferences = parser.getPreferences();
        // Extras from the starting intent override the file's preferences, as in the base
        // activity.
        preferences.setPreferencesBundle(getIntent().getExtras());
        launchUrl = parser.getLaunchUrl();
        pluginEntries = parser.getPluginEntries();
    }
}
