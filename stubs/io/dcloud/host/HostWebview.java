// Stand-in for the host runtime: a webview that keeps an Activity and an app, and collects every script
// that reaches the page.
package io.dcloud.host;

import android.app.Activity;
import android.content.Context;

import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.IWebview;

import java.util.ArrayList;
import java.util.List;

public class HostWebview implements IWebview {
    private final Activity activity;
    private final IApp app;
    private final List<String> scripts = new ArrayList<>();
    private float scale = 1;

    public HostWebview(Activity activity, String appId, String appName) {
        this.activity = activity;
        this.app = new IApp() {
            public String obtainAppId() {
                return appId;
            }

            public String obtainAppName() {
                return appName;
            }
        };
    }

    public Context getContext() {
        return activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public IApp obtainApp() {
        return app;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public synchronized void evalJS(String pScript) {
        scripts.add(pScript);
    }

    /** The scripts that reached the page since the last call. */
    public synchronized List<String> takeScripts() {
        List<String> taken = new ArrayList<>(scripts);
        scripts.clear();
        return taken;
    }

    public synchronized int scriptCount() {
        return scripts.size();
    }
}
