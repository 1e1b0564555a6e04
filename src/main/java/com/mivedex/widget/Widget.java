/*
 * Hosts Android home-screen app widgets in a native overlay laid over the Cordova web view, driven
 * by action strings that JavaScript sends through execute. "create" builds the overlay with its
 * scroll view, widget column and up, down and add buttons, and starts a widget host. "load"
 * rebuilds the widgets from a saved string, and "save" writes the current ones back in that same
 * format. Adding a widget goes through the system pick activity, then the widget's configure
 * activity if it has one; onActivityResult finishes by building a host view. A long press opens an
 * HTML settings page in a second web view, and its bridge calls the static methods here to resize,
 * remove or close. Most state sits in static fields so those static methods can reach the views
 * that "create" made, so "create" has to run before them.
 */
package com.mivedex.widget;

import android.app.Activity;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Widget extends CordovaPlugin {
    /**
     * Application context, set again at the start of every execute call and used to build the
     * overlay views and the widget manager.
     */
    Context context;
    AppWidgetManager appWidgetManager;
    /**
     * Created by "create" with host id 4242 and set back to null by "destroy". "create" treats a
     * non-null host as meaning the overlay already exists, and then only relabels the buttons.
     */
    WidgetHost host =  null;
    /**
     * Provider that "load" found for the entry it is handling, read inside the UI-thread runnable
     * that builds that entry's view.
     */
    public AppWidgetProviderInfo providerInfo = null;
    public static ScrollView scrollView;
    public static LinearLayout widgetContainer ;
    public static RelativeLayout overlayLayout;
    public static Activity activity;
    /**
     * The three request codes are distinct, so onActivityResult can tell a pick result, a
     * configure result and a bind result apart.
     */
    public static int pickRequestCode = 0;
    public static int bindRequestCode = 1342;
    public static int configureRequestCode = 5;
    public static boolean scrollButtonsEnabled;
    /**
     * Maps each host view's generated view id to a JSON string with the keys pn, cn, lable and
     * wid. "save" looks up each child of the column here, and "load" clears the map before it
     * rebuilds.
     */
    public static HashMap<Integer, String> widgetInfoMap = new HashMap<Integer, String>();
    public static int boundWidgetId;
    /**
     * Widget id handed to a configure activity, kept so that a cancelled configure can still
     * release it. -1 until one has been started.
     */
    public static int configureWidgetId = -1;
    /**
     * Last plugin instance that ran execute. startAddWidget reaches the picker through it, so
     * execute must have run once before that call.
     */
    public static Widget  instance;
    public static Button addButton;
    /**
     * Host view that was long-pressed most recently. The resize, restore and discard methods all
     * act on it.
     */
    public static View selectedView;
    /**
     * Sent to the settings page in its query string. Set from the labels JSON of "create".
     */
    public static String currentLang = "";
    public static LinearLayout settingsLayout;
    /**
     * The Cordova web view's own view, the target of forwarded touches. Set by "create".
     */
    public static View webViewView;
    /**
     * True while "add_widget_settings" waits. addWidgetView or a cancelled activity result sets it
     * back to false.
     */
    public static boolean addingWidget = false;
    /**
     * Counts the widgets added since "load" last reset it. "load" shows the add button when it is
     * still 0 after the rebuild.
     */
    public static int widgetCount = 0;
    public static Button upButton;
    public static Button downButton;
    /**
     * True while the settings layout is shown. Long presses are ignored while it is set.
     */
    public static boolean inEditMode = false;
    /**
     * Height the selected view had when it was long-pressed. restoreSelectedHeight puts it back
     * after previews from resizeSelectedView.
     */
    public static int selectedViewHeight = 0;
    /**
     * Screen height in pixels that the given paddings were designed for. -1 until "create" or
     * "padding" sets it.
     */
    public static int designHeight =-1;
    public static boolean canScroll;
    /**
     * Top and bottom overlay padding in screen pixels, after scaling. addWidgetView subtracts both
     * when it works out a default height.
     */
    public static int paddingTop=-1;
    public static int paddingBottom=-1;
    /**
     * Saved string that "load" last rebuilt from. Adding, resizing or removing a widget resets it
     * to empty, so the next "load" rebuilds even if it gets the same string.
     */
    public static String lastLoadedKey = "";


    /**
     * Allocates a fresh widget id from the host and opens the system picker for it. Registering
     * this plugin as the result callback first makes the answer arrive in onActivityResult under
     * pickRequestCode.
     */
    void startWidgetPicker() {
      int appWidgetId = host.allocateAppWidgetId();
      Intent pickIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_PICK);
      pickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
      addCustomExtras(pickIntent);
      cordova.setActivityResultCallback(this);
      cordova.getActivity().startActivityForResult(pickIntent, pickRequestCode);
    }
    /**
     * Puts empty EXTRA_CUSTOM_INFO and EXTRA_CUSTOM_EXTRAS lists on the pick intent, so the picker
     * gets no custom entries beyond the installed providers.
     */
    void addCustomExtras(Intent pickIntent)
    {
        ArrayList<AppWidgetProviderInfo> customInfo = new ArrayList<AppWidgetProviderInfo>();
        pickIntent.putParcelableArrayListExtra(AppWidgetManager.EXTRA_CUSTOM_INFO, customInfo);
        ArrayList<Bundle> customExtras = new ArrayList<Bundle>();
        pickIntent.putParcelableArrayListExtra(AppWidgetManager.EXTRA_CUSTOM_EXTRAS, customExtras);
    }
    /**
     * Reads the widget id from the result's extras, looks up its provider, creates a host view for
     * it and labels it with the provider's label. It then hands everything to addWidgetView with
     * height -1, so the default half-screen height applies. The id must already be bound to a
     * provider, which the pick, configure and bind flows ensure before they return OK.
     */
    public void addWidgetFromIntent(Intent data)
    {
        int appWidgetId = data.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        AppWidgetProviderInfo appWidgetInfo = appWidgetManager.getAppWidgetInfo(appWidgetId);
        AppWidgetHostView hostView = host.createView(context, appWidgetId, appWidgetInfo);
        PackageManager packageManager = cordova.getActivity().getApplicationContext().getPackageManager();
        String packageName = appWidgetInfo.provider.getPackageName();
        String className = appWidgetInfo.provider.getClassName();
        String lable = appWidgetInfo.loadLabel(packageManager);
        hostView.setAppWidget(appWidgetId,appWidgetInfo);
        addWidgetView(hostView,packageName,className,-1,lable,appWidgetId);

    }
    /**
     * Enters edit mode and puts a full-size transparent layout on top of the root FrameLayout.
     * That layout holds an extra WebView that loads the local settings_widget.html. The page gets
     * the selected view's current height, the longer screen side and the current language as query
     * parameters, and talks back through the SettingsBridge it sees as "Android".
     */
    public void showSettingsView()
    {
        inEditMode = true;
        // The web view's parent must be a FrameLayout. The settings layout is added after the
        // overlay, so it is drawn above it.
        FrameLayout rootLayout = (FrameLayout)webView.getView().getParent();
        settingsLayout = new LinearLayout(rootLayout.getContext());
        settingsLayout.setBackgroundColor(Color.TRANSPARENT);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams
        (
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        );
        settingsLayout.setOrientation(LinearLayout.VERTICAL);
        settingsLayout.setLayoutParams(params);
        rootLayout.addView(settingsLayout);
        WebView view = new WebView( cordova.getActivity().getApplicationContext());
        view.getSettings().setLoadsImagesAutomatically(true);
        view.getSettings().setJavaScriptEnabled(true);
        view.getSettings().setLoadWithOverviewMode(true);
        view.getSettings().setUseWideViewPort(true);
        view.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        view.setWebViewClient(new WebViewClient());
        view.addJavascriptInterface(new SettingsBridge(cordova.getActivity().getApplicationContext()), "Android");
        view.setBackgroundColor(Color.TRANSPARENT);
        view.setLayoutParams(params);
        // selectedView must be set before this call, as the long-press handler does.
        int viewHeight = selectedView.getHeight();
        int maxSize = 0;
        try
        {
            DisplayMetrics displaymetrics = new DisplayMetrics();
            cordova.getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            int height = displaymetrics.heightPixels;
            int width = displaymetrics.widthPixels;
            // Takes the longer side in either orientation: a 1080 by 1920 screen gives 1920 held
            // upright or sideways. If reading the metrics fails, maxSize stays 0.
            if(height>width){maxSize = height;} else {maxSize = width;}
        }
        catch(Exception e) {}
        view.loadUrl("file:///android_asset/www/settings_widget.html?height="+viewHeight+"&max="+maxSize+"&current_lang="+currentLang);
        settingsLayout.addView(view);
    }
    /**
     * Appends the host view to the column and gives it a new view id, which keys its JSON entry in
     * widgetInfoMap. It then sizes the view and hooks a long press to open the settings. Clearing
     * lastLoadedKey makes the next "load" rebuild. Clearing addingWidget at the end releases a
     * waiting "add_widget_settings".
     */
    private void addWidgetView(AppWidgetHostView hostView,String packageName, String className,int height,String lable,int wid)
    {
        widgetContainer.addView(hostView);
        lastLoadedKey = "";
        widgetCount +=1;
        int id = View.generateViewId();
        hostView.setId(id);
        // If building the JSON throws, the map stores an empty string for this view.
        String json  = "";
        try
        {
            json = new JSONObject()
            .put("pn", packageName)
            .put("cn", className)
            .put("lable", lable)
            .put("wid", String.valueOf(wid))
            .toString();
        } catch(Exception e) {}
        widgetInfoMap.put(id,json);
        // Height -1 means there is no saved height, so the view gets half of the screen height
        // left after the paddings. For example, 1920 px with 100 on top and 140 at the bottom
        // gives (1920-100-140)/2 = 840. If the metrics cannot be read, the screen height falls
        // back to 100.
        if(height==-1)
        {
            int screenHeight = 100;
            try
            {
                DisplayMetrics displaymetrics = new DisplayMetrics();
                cordova.getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                screenHeight = displaymetrics.heightPixels;
            }
            catch(Exception e) {}
            height = (screenHeight-paddingTop-paddingBottom)/2;
        }
        hostView.setLayoutParams(new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT,height));
        hostView.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View view)
            {
                // While the settings are open the press is still consumed. Returning true keeps it
                // from also being handled as a click.
                if(!inEditMode)
                {
                    selectedViewHeight = view.getHeight();
                    selectedView = view;
                    showSettingsView();
                }
                return true;
            }
        });
        // Posted to the scroll view, so it runs after the layout that measures the new widget.
        scrollView.post(new Runnable()
        {
            public void run()
            {
                try
                {
                    // Hidden because the column now holds at least one widget.
                    addButton.setVisibility(View.INVISIBLE);
                }
                catch (Exception e) {}
                updateScrollButtons();
            }
        });
        addingWidget = false;

    }
    /**
     * Static so the settings bridge can call it. The event is replayed on the UI thread, and any
     * exception from it is swallowed.
     */
    public static void dispatchTouchToWebView(final MotionEvent event)
    {
        activity.runOnUiThread(new Runnable()
        {
          public void run()
          {
              try
              {
                  webViewView.onTouchEvent(event);
              }
              catch(Exception e){}
          }
        });
    }
    /**
     * The removal is posted to the UI thread. Refreshing the scroll buttons and leaving edit mode
     * happen on the calling thread, without waiting for the removal.
     */
    public static void hideSettingsView()
    {
        activity.runOnUiThread(new Runnable()
        {
          public void run()
          {
              try
              {
               ViewGroup vg = (ViewGroup) settingsLayout.getParent();
               vg.removeView(settingsLayout);
              }
              catch(Exception e){}
          }
        });
        updateScrollButtons();
        inEditMode = false;
    }
    /**
     * Undoes previews from resizeSelectedView by restoring the height recorded at the long press,
     * at full width, and then closes the settings layout.
     */
    public static void restoreSelectedHeight()
    {
      activity.runOnUiThread(new Runnable()
      {
        public void run()
        {
            try
            {
                selectedView.setLayoutParams(new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, selectedViewHeight));
                ViewGroup vg = (ViewGroup) settingsLayout.getParent();
                vg.removeView(settingsLayout);
            }
            catch(Exception e){}
        }
      });
      inEditMode = false;
    }
    /**
     * Sets the selected view to the given height in pixels at full width, and leaves the settings
     * layout open. Clearing lastLoadedKey makes the next "load" rebuild even if it gets the same
     * string.
     */
    public static void resizeSelectedView(final int height)
    {
         lastLoadedKey = "";
         activity.runOnUiThread(new Runnable()
         {
           public void run()
           {
               try
               {
                 selectedView.setLayoutParams(new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT,height));
               }
               catch(Exception e){}
           }
         });
    }
    /**
     * If the provider declares a configure activity, starts it with the widget id and keeps that
     * id in configureWidgetId; the widget is then added when configure returns OK. Otherwise it
     * adds the widget straight from the pick result.
     */
    private void handleWidgetPicked(Intent data)
    {
      int appWidgetId = data.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
      AppWidgetProviderInfo appWidgetInfo = appWidgetManager.getAppWidgetInfo(appWidgetId);
      if(appWidgetInfo.configure != null)
      {
        Intent configureIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
        configureIntent.setComponent(appWidgetInfo.configure);
        configureIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        configureWidgetId = appWidgetId;
        cordova.setActivityResultCallback(this);
        cordova.getActivity().startActivityForResult(configureIntent, configureRequestCode);
      } else {
        addWidgetFromIntent(data);
      }
    }
    /**
     * Each OK result, whether from pick, configure or bind, ends in addWidgetFromIntent with the
     * returned intent. A cancelled result releases the widget id and clears addingWidget. For
     * example, a cancelled pick whose intent carries id 7 deletes 7, and one with no intent
     * deletes nothing. Other result codes change nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
      if (resultCode == Activity.RESULT_OK)
      {
        if (requestCode == pickRequestCode)
        {
          handleWidgetPicked(intent);
        }
        else if (requestCode == configureRequestCode)
        {
          addWidgetFromIntent(intent);
        } else if (requestCode == bindRequestCode)
        {
          addWidgetFromIntent(intent);
        }
      }
      else if (resultCode == Activity.RESULT_CANCELED)
      {
        // A configuration activity that is backed out of returns no data, so its id is the one
        // that handleWidgetPicked gave it.
        int appWidgetId = requestCode == configureRequestCode ? configureWidgetId : -1;
        if (intent != null)
        {
          appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        }
        if (appWidgetId != -1)
        {
          host.deleteAppWidgetId(appWidgetId);
        }
        addingWidget = false;
      }
    }
    /**
     * INVISIBLE keeps the view's layout space, so other views do not move. Any exception, a null
     * view included, is swallowed on the UI thread.
     */
    public static void hideView(final View view)
    {
        activity.runOnUiThread(new Runnable()
        {
          public void run()
          {
              try
              {
              view.setVisibility(View.INVISIBLE);
              }
              catch(Exception e){}
          }
        });
    }
    public static void showView(final View view)
    {
        activity.runOnUiThread(new Runnable()
        {
          public void run()
          {
              try
              {
              view.setVisibility(View.VISIBLE);
              }
              catch(Exception e){}
          }
        });
    }
    /**
     * Opens the picker through the stored instance, then closes the settings layout and leaves
     * edit mode.
     */
    public static void startAddWidget()
    {
       instance.startWidgetPicker();
       activity.runOnUiThread(new Runnable()
       {
         public void run()
         {
             try
             {
              ViewGroup vg = (ViewGroup) settingsLayout.getParent();
              vg.removeView(settingsLayout);
             }
             catch(Exception e){}
         }
       });
      inEditMode = false;

    }
    public static void discardSelection()
    {
        // The count is taken before the removal, so a count of 1 means the view about to be
        // removed is the last one.
        if(widgetContainer.getChildCount()<=1)
        {
            showView(addButton);
        }
        activity.runOnUiThread(new Runnable()
        {
          public void run()
          {
            try
            {
                ViewGroup vg = (ViewGroup)selectedView.getParent();
                vg.removeView(selectedView);
                vg = (ViewGroup)settingsLayout.getParent();
                vg.removeView(settingsLayout);
                // Runs after the removal, so the buttons reflect the new content height.
                updateScrollButtons();
            }
            catch(Exception e){}
          }
        });
       lastLoadedKey = "";
       inEditMode = false;
    }
    /**
     * Shows the up button only when the scroll view can move up and the down button only when it
     * can move down. canScroll becomes true when either is shown. For example, at the top of a
     * long column the up button is hidden, the down button is shown and canScroll is true. When
     * the buttons are disabled, only canScroll is cleared and their visibility is left as it is.
     */
    public static void updateScrollButtons()
    {
       if(!scrollButtonsEnabled)
       {
          canScroll = false;
          return;
       }
       if(!scrollView.canScrollVertically(-1) && ! scrollView.canScrollVertically(1))
       {
          hideView(upButton);
          hideView(downButton);
          canScroll=false;
          return;
       }
        canScroll = false;
       if(scrollView.canScrollVertically(-1))
       {
         showView(upButton);
         canScroll = true;
       }
       else
       {
         hideView(upButton);
       }
       if(scrollView.canScrollVertically(1))
       {
         showView(downButton);
         canScroll = true;
       }
       else
       {
       hideView(downButton);
       }
    }
    /**
     * Records the context and the instance on every call, then tests the action against each name
     * in independent ifs. Only one can match, since the names differ. Most actions do their view
     * work on the UI thread.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException
    {
      this.context = cordova.getActivity().getApplicationContext();
      instance = this;
      // Hides the overlay and, if the settings page is open, removes it as well.
      if (action.equals("hide") )
      {
         hideView(overlayLayout);
         if(inEditMode)
         {
             activity.runOnUiThread(new Runnable()
             {
                 public void run()
                 {
                     try
                     {
                       ViewGroup vg = (ViewGroup) settingsLayout.getParent();
                       vg.removeView(settingsLayout);
                     }
                     catch(Exception e){}
                 }
             });
             inEditMode = false;
         }

      }
       if (action.equals("show") )
       {
          cordova.getActivity().runOnUiThread(new Runnable()
          {
            public void run()
            {
              try {overlayLayout.setVisibility(View.VISIBLE);} catch (Exception e) {}
              // Resets any alpha that "transparency" set earlier.
              try {overlayLayout.setAlpha(1);} catch (Exception e) {}
            }
          });
       }
      // The arguments are the top padding, the bottom padding and the design height, as strings
      // that are parsed to ints.
      if (action.equals("padding"))
      {
        cordova.getActivity().runOnUiThread(new Runnable()
        {
            public void run()
            {
                try
                {
                    paddingTop = Integer.parseInt(args.getString(0));
                    paddingBottom = Integer.parseInt(args.getString(1));
                    designHeight= Integer.parseInt(args.getString(2));
                    DisplayMetrics displaymetrics = new DisplayMetrics();
                    cordova.getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                    int heightPixels = displaymetrics.heightPixels;
                    // The paddings were given for a screen designHeight px high, so they scale by
                    // the screen height over it. For example, 1920 px against a design of 960
                    // gives a ratio of 2, and a padding of 50 becomes 100. A design of 1600 on an
                    // 800 px screen gives 0.5, and it becomes 25. Equal heights give 1.
                    double ratio = (double) heightPixels / designHeight;
                    if(ratio!=0)
                    {
                        paddingTop =(int) (paddingTop * ratio);
                        paddingBottom =(int) (paddingBottom * ratio);
                    }
                    overlayLayout.setPadding(0,paddingTop,0,paddingBottom);
                    updateScrollButtons();
                }
                catch(Exception e) {}
            }
        });
      }
       if (action.equals("transparency"))
       {
          cordova.getActivity().runOnUiThread(new Runnable()
          {
              public void run()
              {
                  try {overlayLayout.setVisibility(View.VISIBLE);} catch (Exception e) {}
                  try
                  {
                      // The argument is a percentage: "50" gives alpha 0.5, and "100" makes the
                      // overlay fully opaque.
                      overlayLayout.setAlpha(Float.parseFloat(args.getString(0)) / 100);
                  }
                  catch (Exception e) {}
              }
          });
       }
      if (action.equals("save") )
      {
          // Fields are separated by "!#!", widgets by "!!#!!"
          String result = "";
          for(int i = 0; i<widgetContainer.getChildCount();i++)
          {
            View child=widgetContainer.getChildAt(i);
            String infoString = widgetInfoMap.get(child.getId());
            JSONObject infoObject = new JSONObject(infoString);
            String packageName  = infoObject.getString("pn");
            String className  = infoObject.getString("cn");
            String lable  = infoObject.getString("lable");
            String wid =infoObject.getString("wid");
            // Example entry: package p.q, class p.q.W, 600 px, label Clock and id 12 give
            // "p.q!#!p.q.W!#!600!#!Clock!#!12!!#!!". The height is the child's measured height,
            // not its layout parameter.
            result = result + packageName +"!#!"+className+"!#!"+child.getHeight()+"!#!"+lable+"!#!"+wid+"!!#!!";
          }
          callbackContext.success(result);
      }
      // First clears the widgets and waits for that. The overlay removal, stopping the host and
      // nulling it are then posted without waiting. A later "create" builds everything again
      // because host is null. It answers "ok" even when host was already null.
      if(action.equals("destroy") )
      {

        if(host!=null)
        {
            // Clears the widgets on the UI thread and waits until that is done
            Runnable  r = new Runnable()
            {
              public void  run()
              {
                  try
                  {
                    widgetContainer.removeAllViews();
                  }
                  catch(Exception e){}
                  synchronized(this)
                  {
                      this.notify();
                  }
              }
            };
            try
            {
              // The loader holds r's lock before it posts r. The UI thread's synchronized(this) on
              // the same object cannot enter until wait releases the lock, so the notify cannot
              // come before the wait starts.
              synchronized (r)
              {
                cordova.getActivity().runOnUiThread(r);
                r.wait();
              }
            } catch(Exception e){}
            cordova.getActivity().runOnUiThread(new Runnable()
            {
              public void run()
              {
                try
                {
                  ViewGroup vg = (ViewGroup) overlayLayout.getParent();
                  vg.removeView(overlayLayout);
                }
                catch(Exception e){}
                try
                {
                   host.stopListening();
                } catch(Exception e){}
                host = null;
              }
            });
        }
        callbackContext.success("ok");
      }
      // The argument is a string in the "save" format. The rebuild is skipped when the string
      // equals the last one loaded, unless it is empty. Otherwise the column and widgetInfoMap are
      // cleared and each entry's stored id is bound to its component. When binding needs the
      // user's permission, the system bind activity is started and the loop goes on, and that
      // widget is added later from the bind result. Otherwise the view is built on the UI thread,
      // one entry at a time.
      if(action.equals("load"))
      {
         widgetCount = 0;
         String newKey = args.getString(0);
         if(! lastLoadedKey.equals(newKey) || newKey.equals(""))
         {
              Runnable  r = new Runnable()
              {
                public void  run()
                {
                    widgetContainer.removeAllViews();
                    synchronized(this)
                    {
                      this.notify();
                    }

                }
              };
              try
              {
                synchronized (r)
                {
                  cordova.getActivity().runOnUiThread(r);
                  r.wait();
                }
              } catch(Exception e){}
              // split drops trailing empty strings, and the isEmpty check skips the others.
              // "A!!#!!B!!#!!" gives A and B, while an empty key gives one empty entry, leaving
              // the column empty.
              String[] widgetEntries = newKey.trim().split("!!#!!");
              widgetInfoMap.clear();
              for(int i=0;i<widgetEntries.length;i++)
              {
                if(!widgetEntries[i].isEmpty())
                {
                    // The fields are package, class, height, label and id. The stored label at
                    // index 3 is not read, and the provider's current label is loaded instead.
                    String[] infoRow = widgetEntries[i].split("!#!");
                    String packageName = infoRow[0];
                    String className  = infoRow[1];
                    String savedHeight = infoRow[2];
                    ComponentName cn = new ComponentName(packageName,className);
                    // The stored widget id is reused as is. It only refers to a widget bound under
                    // the same host id as when it was saved.
                    // boundWidgetId is static and is read inside r1. The loader waits for r1
                    // before the next entry overwrites it.
                    boundWidgetId = Integer.parseInt(infoRow[4]);
                    if(!appWidgetManager.bindAppWidgetIdIfAllowed(boundWidgetId,cn))
                    {
                        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_BIND);
                        Bundle b = new Bundle();
                        b.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, boundWidgetId);
                        b.putParcelable(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, cn);
                        b.putParcelable(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER_PROFILE, null);
                        intent.putExtras(b);
                        cordova.setActivityResultCallback(this);
                        cordova.getActivity().startActivityForResult(intent, bindRequestCode);
                    }
                    else
                    {
                        // Finds the installed provider whose package and class both match the
                        // saved component. None is found when it is no longer installed.
                        providerInfo = null;
                        for (AppWidgetProviderInfo info :appWidgetManager.getInstalledProviders())
                        {
                          if (info.provider.getClassName().equals(cn.getClassName()) && info.provider.getPackageName().equals(cn.getPackageName()))
                          {
                             providerInfo = info;
                             break;
                          }
                        }
                    if (providerInfo != null)
                    {
                       Runnable r1 = new Runnable() {
                          public void run()
                          {
                           try
                           {
                              AppWidgetHostView hostView = host.createView(cordova.getActivity().getBaseContext(), boundWidgetId, providerInfo);
                              hostView.setAppWidget(boundWidgetId, providerInfo);
                              String packageName = providerInfo.provider.getPackageName();
                              String className = providerInfo.provider.getClassName();
                              PackageManager packageManager = cordova.getActivity().getApplicationContext().getPackageManager();
                              String lable = providerInfo.loadLabel(packageManager);
                              // Passing the saved height means the default half-screen height is
                              // not used here.
                              addWidgetView(hostView, packageName, className, Integer.parseInt(savedHeight), lable, boundWidgetId);
                              synchronized (this)
                              {
                                this.notify();
                              }
                           }
                            catch (Exception e) {synchronized(this)
                            {
                                // Also notifies on failure, so the loader does not wait forever on
                                // an entry that failed.
                                this.notify();
                            } }
                            }
                       };
                        try
                        {
                           synchronized (r1) {
                               cordova.getActivity().runOnUiThread(r1);
                               r1.wait();
                           }
                        } catch(Exception e){}
                         }
                  }
                }
              }
                  // Only widgets added in the loop count here, so entries still waiting for bind
                  // permission do not keep the add button hidden.
                  if(widgetCount == 0) {
                      activity.runOnUiThread(new Runnable() {
                          public void run() {
                              try {
                                  addButton.setVisibility(View.VISIBLE);

                              } catch (Exception e) {
                              }
                          }
                      });
                  }
            // Recorded even when some entries are still waiting for bind permission.
            lastLoadedKey = newKey;
         }
       callbackContext.success("ok");
      }
      // Opens the picker, then blocks the calling thread by polling every 50 ms until
      // addWidgetView or a cancelled result clears the flag, and only then answers.
      if( action.equals("add_widget_settings"))
      {
        addingWidget = true;
        startWidgetPicker();
        // Blocks until the picked widget was added or the pick was cancelled
        while(addingWidget)
        {
            try {Thread.sleep(50);}
            catch (Exception e) {}
        }
        callbackContext.success("ok");
      }
      // The arguments are the top padding, the bottom padding, the design height, "1" to enable
      // the scroll buttons, and a JSON object with the labels widget_up, widget_down and
      // widget_add plus current_lang. If that JSON cannot be read, the labels stay empty. A later
      // call while the host exists only updates the button texts and their visibility.
      if( action.equals("create"))
      {
        cordova.getActivity().runOnUiThread(new Runnable()
        {
          public void run()
          {
            try
            {
                String up = "";
                String down = "";
                String add = "";

                try
                {
                  JSONObject jObject = new JSONObject(args.getString(4));
                  up = jObject.getString("widget_up");
                  down = jObject.getString("widget_down");
                  add = jObject.getString("widget_add");
                  currentLang  = jObject.getString("current_lang");
                }
                catch (Exception e) {}
                if(args.getString(3).equals("1"))
                    scrollButtonsEnabled   = true;
                else
                    scrollButtonsEnabled   = false;
                if(host!=null)
                {
                      if(scrollButtonsEnabled)
                      {
                        showView(upButton);
                        showView(downButton);
                      }
                      else
                      {
                        hideView(upButton);
                        hideView(downButton);
                      }
                     try
                     {
                      addButton.setText(add);
                      upButton.setText(up);
                      downButton.setText(down);
                     }
                     catch (Exception e)
                     {
                         callbackContext.success("fail");
                     }
                     callbackContext.success("ok");
                    return ;
                }
                scrollView = new ScrollView(context);
                scrollView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                scrollView.setFillViewport(true);
                scrollView.setVerticalScrollBarEnabled(false);
                scrollView.setHorizontalScrollBarEnabled(false);
                // The overlay goes into the same FrameLayout as the web view, after it, so it
                // draws on top.
                FrameLayout rootLayout = (FrameLayout)webView.getView().getParent();
                webViewView = webView.getView();
                activity = cordova.getActivity();
                overlayLayout = new RelativeLayout(context);
                overlayLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                rootLayout.addView(overlayLayout);
                downButton  = new Button(context);
                downButton.setText(down);
                downButton.setBackgroundColor(Color.WHITE);
                downButton.setTextColor(Color.BLACK);
                downButton.setMinHeight(0);
                downButton.setMinimumHeight(0);
                downButton.setAlpha(0.82f);
                downButton.setOnClickListener(new View.OnClickListener()
                {
                   public void onClick(View view)
                   {
                       DisplayMetrics displaymetrics = new DisplayMetrics();
                       cordova.getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                       // Each press scrolls by a third of the screen height, for example 640 px on
                       // a 1920 px screen.
                       scrollView.smoothScrollBy(0,displaymetrics.heightPixels/3);
                       updateScrollButtons();
                   }
                });
                RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT
                );
                buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                downButton.setLayoutParams(buttonLayoutParams);
                overlayLayout.addView(downButton);
                upButton = new Button(context);
                upButton.setText(up);
                upButton.setBackgroundColor(Color.WHITE);
                upButton.setTextColor(Color.BLACK);
                upButton.setMinHeight(0);
                upButton.setMinimumHeight(0);
                upButton.setAlpha(0.82f);
                upButton.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View view)
                    {
                        DisplayMetrics displaymetrics = new DisplayMetrics();
                        cordova.getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                       scrollView.smoothScrollBy(0,-displaymetrics.heightPixels/3);
                       updateScrollButtons();
                    }
                });
                RelativeLayout.LayoutParams topButtonLayoutParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT
                );
                topButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                upButton.setLayoutParams(topButtonLayoutParams);
                overlayLayout.addView(upButton);
                updateScrollButtons();
                overlayLayout.addView(scrollView);
                widgetContainer = new LinearLayout(context);
                widgetContainer.setOrientation(LinearLayout.VERTICAL);
                widgetContainer.setLayoutParams(new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                scrollView.addView(widgetContainer);
                appWidgetManager = AppWidgetManager.getInstance(context);
                // Starting to listen lets the host views receive updates from their providers
                // until "destroy" stops the host.
                host= new WidgetHost(context, 4242);
                host.startListening();
                addButton = new Button(context);
                addButton.setText(add);
                addButton.setBackgroundColor(Color.WHITE);
                addButton.setTextColor(Color.BLACK);
                addButton.setOnClickListener(new View.OnClickListener()
                {
                  public void onClick(View view)
                  {
                     startWidgetPicker();
                  }
                });
                RelativeLayout.LayoutParams addButtonParam = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT
                );
                addButtonParam.addRule(RelativeLayout.CENTER_IN_PARENT);
                addButton.setLayoutParams(addButtonParam);
                overlayLayout.addView(addButton);
                scrollView.setOnTouchListener(new View.OnTouchListener()
                {
                  @Override
                  public boolean onTouch(View view, MotionEvent event)
                  {
                      // Touches on the scroll view are copied to the web view. Returning false
                      // lets the scroll view still handle them itself.
                      webView.getView().onTouchEvent(event);
                      return false;
                  }
                });
                // Smooth scrolls end after the press that started them, so the buttons follow the
                // scroll position itself.
                scrollView.setOnScrollChangeListener(new View.OnScrollChangeListener()
                {
                  @Override
                  public void onScrollChange(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY)
                  {
                      updateScrollButtons();
                  }
                });
                // Scaled the same way as in the "padding" action.
                paddingTop = Integer.parseInt(args.getString(0));
                paddingBottom = Integer.parseInt(args.getString(1));
                designHeight= Integer.parseInt(args.getString(2));
                DisplayMetrics displaymetrics = new DisplayMetrics();
                cordova.getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                int heightPixels = displaymetrics.heightPixels;
                double ratio = (double) heightPixels / designHeight;
                if(ratio!=0)
                {
                    paddingTop =(int) (paddingTop * ratio);
                    paddingBottom =(int) (paddingBottom * ratio);
                }
                overlayLayout.setPadding(0,paddingTop,0,paddingBottom);
                // The overlay starts invisible. "show" or "transparency" reveals it.
                try {overlayLayout.setVisibility(View.INVISIBLE);} catch (Exception e) {callbackContext.success("fail");}
                // Sets the button visibility for the empty column. The next scroll or added widget
                // recomputes it through updateScrollButtons.
                if(scrollButtonsEnabled)
                {
                    showView(upButton);
                    showView(downButton);
                }
                else
                {
                   hideView(upButton);
                   hideView(downButton);
                }
                callbackContext.success("ok");
            }
            catch (Exception e) {callbackContext.success("fail");}
          }
        });
      // "create" answers later, on the UI thread. Every other action has already done its work.
      // Only an unknown action returns false, which Cordova answers as an invalid action.
      return true;
      }
      else
      {
        return action.matches("hide|show|padding|transparency|save|destroy|load|add_widget_settings");
      }
    }


}
