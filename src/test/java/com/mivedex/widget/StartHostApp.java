/*
 * Prints rather than asserts the state after create, with design height 235 and the scroll switch
 * on, and again after show. For each step it prints what the call answered, the overlay's
 * visibility, alpha, paddings and size, the number of widgets and each button's text, visibility
 * and top.
 */
package com.mivedex.widget;

import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the example host app with the plugin on Robolectric's 320 x 470 px screen, sends
 * "create" and "show" as the app's JavaScript would, and prints what each call answered and what is
 * then on screen. Run it with: mvn -q test -Dtest=StartHostApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartHostApp
{
    static String visibility(View view)
    {
        return view.getVisibility() == View.VISIBLE ? "visible" : "hidden";
    }

    @Test
    public void start()
    {
        HostApp app = new HostApp();
        // Design height 235 on the 470 px screen doubles the paddings, so 10 and 20 become 20 and
        // 40 px.
        String create = HostApp.args("10", "20", "235", "1", HostApp.LABELS);
        System.out.println("create " + create + " answered: " + app.call("create", create));
        System.out.println("overlay after create: " + visibility(Widget.overlayLayout));
        String show = app.call("show", "[]");
        // In the tests, show answers null, which prints here as "nothing".
        System.out.println("show [] answered: " + (show == null ? "nothing" : show));
        System.out.println("overlay: " + visibility(Widget.overlayLayout) + ", alpha " + Widget.overlayLayout.getAlpha()
            + ", padding top " + Widget.overlayLayout.getPaddingTop() + " px, bottom " + Widget.overlayLayout.getPaddingBottom() + " px, "
            + Widget.overlayLayout.getWidth() + " x " + Widget.overlayLayout.getHeight() + " px over the web view");
        System.out.println("widgets in the list: " + Widget.widgetContainer.getChildCount());
        for(Button button : new Button[] {Widget.upButton, Widget.downButton, Widget.addButton})
        {
            System.out.println("button \"" + button.getText() + "\": " + visibility(button) + ", top " + button.getTop() + " px");
        }
    }
}
