/*
 * Drives AdFlowMgr the way the host does, with no real page or ad network. It starts a local
 * configuration server, points ADHandler at it through the system property, and builds a
 * Robolectric activity and a host webview. It then runs the calls file one line at a time: a
 * "view" line inspects a registered native view, and any other line goes to mgr.execute. After
 * each line, settle lets the main Looper run whatever was posted and prints the scripts that
 * reached the page.
 */
package io.dcloud.feature.ad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.dcloud.feature.ad.dcloud.ADHandler;
import io.dcloud.feature.ad.stub.ADCsjModule;
import io.dcloud.feature.ad.stub.ADGdtModule;
import io.dcloud.host.AdConfigServer;
import io.dcloud.host.HostFeatureMgr;
import io.dcloud.host.HostWebview;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: does the host's part for the calls in -Dcalls=FILE (calls.txt without it), one JSON array a
 * line, the action first. The line ["view", viewId, text] prints what a native view shows and taps its
 * control with that text, as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public class AdFlowExample {
    @Test
    public void run() throws Exception {
        AdConfigServer server = new AdConfigServer("stubs/adconfig.json");
        // The property has to be set before the first call that pulls the configuration, since
        // ADHandler builds its request URL from it.
        System.setProperty(ADHandler.SERVER_PROPERTY, server.url());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HostWebview webview = new HostWebview(activity, System.getProperty("appid", "app1"), "Example");
        // The scale from -Dscale (default 1) is what the manager sees as the page scale;
        // measureAdHeight answers are divided by it.
        webview.setScale(Float.parseFloat(System.getProperty("scale", "1")));
        AdFlowMgr mgr = new AdFlowMgr(new HostFeatureMgr(providers()), "ad");
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "calls.txt")))) {
            // Blank lines and lines starting with # are skipped, so a calls file can carry notes.
            if (line.isBlank() || line.trim().startsWith("#")) {
                continue;
            }
            JSONArray call = new JSONArray(line);
            // Everything after the action becomes a string argument, so ["load","r1"] runs action
            // "load" with the one argument "r1".
            String[] args = new String[call.length() - 1];
            for (int i = 0; i < args.length; i++) {
                args[i] = call.getString(i + 1);
            }
            System.out.println("> " + line);
            if (call.getString(0).equals("view")) {
                View view = mgr.mNativeViews.get(args[0]);
                // The tap text is optional; without it, look only reads the view's texts.
                String shown = look(view, args.length > 1 ? args[1] : null);
                // An unknown view id gives null, and look(null, …) returns "", so only the "no
                // such view" message is printed.
                System.out.println(view == null ? "  no such view" : "  shows " + shown.trim().replace("\n", " | "));
            } else {
                String returned = mgr.execute(webview, call.getString(0), args);
                // A null return prints nothing.
                if (returned != null) {
                    System.out.println("  returned " + returned);
                }
            }
            // Answers that come later, from ADHandler's thread or from posts to the main Looper,
            // only show up after settle.
            for (String script : settle(webview)) {
                System.out.println("  page ran " + script);
            }
        }
        server.stop();
    }

    /**
     * Maps each provider name to a module class name, from which AdFlowMgr creates the module.
     */
    static Map<String, String> providers() {
        Map<String, String> providers = new HashMap<>();
        providers.put("gdt", ADGdtModule.class.getName());
        providers.put("csj", ADCsjModule.class.getName());
        return providers;
    }

    /** Idles the main Looper until no script has reached the page for half a second; answers the scripts. */
    static List<String> settle(HostWebview webview) throws InterruptedException {
        int seen = webview.scriptCount();
        long quietSince = System.currentTimeMillis();
        // The half-second window restarts whenever the script count changes, so a chain of answers
        // is waited for as a whole. For example, a configuration pull on its own thread followed
        // by SDK posts is covered by one settle.
        while (System.currentTimeMillis() - quietSince < 500) {
            shadowOf(Looper.getMainLooper()).idle();
            if (webview.scriptCount() != seen) {
                seen = webview.scriptCount();
                quietSince = System.currentTimeMillis();
            }
            // The sleep lets background threads such as ADHandler's make progress between idles.
            Thread.sleep(10);
        }
        return webview.takeScripts();
    }

    /** The texts that a view shows, one a line; taps the control that shows tap. */
    static String look(View view, String tap) {
        StringBuilder texts = new StringBuilder();
        // Button extends TextView, so a Dislike button is both listed and tappable, and it is
        // clicked only when its whole text equals tap.
        if (view instanceof TextView) {
            texts.append(((TextView) view).getText()).append('\n');
            if (texts.toString().equals(tap + "\n")) {
                view.performClick();
            }
        } else if (view instanceof ViewGroup) {
            // Children are visited in layout order, so a bound flow view gives "Ad
            // gdt-1\nDislike\n".
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.append(look(((ViewGroup) view).getChildAt(i), tap));
            }
        }
        return texts.toString();
    }
}
