// Stand-in for the host runtime: the page's webview, as the features see it.
package io.dcloud.common.DHInterface;

import android.app.Activity;
import android.content.Context;

public interface IWebview {
    Context getContext();

    Activity getActivity();

    IApp obtainApp();

    float getScale();

    /** Runs a script in the page. */
    void evalJS(String pScript);
}
