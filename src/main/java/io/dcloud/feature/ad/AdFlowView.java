package io.dcloud.feature.ad;

import android.content.Context;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.util.JSUtil;
import io.dcloud.feature.nativeObj.NativeView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The native view of a flow ad. A provider's IADFlowView sits inside it; the events that the child
 * raises go to the page's listener for that event.
 */
public class AdFlowView extends NativeView {
    public static final String EVENT_DOWNLOAD = "download";
    public static final String EVENT_RENDERING = "rendering";
    public static final String EVENT_DISLIKE = "dislike";

    /**
     * Stays null until setChildView is called, so bind, renderingBind and changeDownloadStatus
     * throw a NullPointerException before that.
     */
    private IADFlowView childView;
    /**
     * Each event has at most one listener. A later set replaces both the webview and the callback
     * id.
     */
    private final Map<String, IWebview> listenerWebviews = new HashMap<>();
    private final Map<String, String> listenerCallbacks = new HashMap<>();

    public AdFlowView(Context context, IWebview webview, String viewId, String id, JSONObject options) {
        super(context, webview, viewId, id, options);
    }

    public IADFlowView getChildView() {
        return childView;
    }

    public void setChildView(IADFlowView child) {
        childView = child;
        // Clearing first keeps exactly one child when a new one is set.
        removeAllViews();
        addView(child.getView());
    }

    public void bind(Object adData) {
        childView.bind(adData);
    }

    public void renderingBind(Object adData) {
        childView.renderingBind(adData);
    }

    public void changeDownloadStatus() {
        childView.changeDownloadStatus();
    }

    /** args: the native view id, the view id, then the callback id. */
    public void setDownloadListener(IWebview webview, String[] args) {
        // args needs at least three entries, because the callback id is read from args[2].
        setListener(EVENT_DOWNLOAD, webview, args);
    }

    public void setRenderingListener(IWebview webview, String[] args) {
        setListener(EVENT_RENDERING, webview, args);
    }

    public void setDislikeListener(IWebview webview, String[] args) {
        setListener(EVENT_DISLIKE, webview, args);
    }

    /**
     * Both maps change under the same lock as onEvent, so an event never sees a webview paired
     * with an older callback id.
     */
    private synchronized void setListener(String event, IWebview webview, String[] args) {
        listenerWebviews.put(event, webview);
        listenerCallbacks.put(event, args[2]);
    }

    /** Raised by the child: sends data to the listener of event, whose callback stays. */
    public synchronized void onEvent(String event, JSONObject data) {
        IWebview webview = listenerWebviews.get(event);
        // An event with no listener set is dropped.
        if (webview != null) {
            // keepCallback is true, so the page callback stays registered for later events.
            JSUtil.execCallback(webview, listenerCallbacks.get(event), data, JSUtil.OK, true);
        }
    }
}
