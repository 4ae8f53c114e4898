// Stand-in for the host runtime: a native view that the page places over the webview.
package io.dcloud.feature.nativeObj;

import android.content.Context;
import android.widget.FrameLayout;

import io.dcloud.common.DHInterface.IWebview;

import org.json.JSONObject;

public class NativeView extends FrameLayout {
    /** The view id that the page names the view by. */
    public String mUUID;

    public NativeView(Context context, IWebview webview, String viewId, String id, JSONObject options) {
        super(context);
        mUUID = viewId;
    }
}
