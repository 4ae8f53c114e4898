// Stand-in for the host runtime: the native view manager, which keeps the page's native views by view id.
package io.dcloud.feature.nativeObj;

import io.dcloud.common.DHInterface.IWebview;

import java.util.HashMap;

public class NativeBitmapMgr {
    public HashMap<String, NativeView> mNativeViews = new HashMap<>();

    /** Answers "close" (args: the view id) by destroying that view; other actions answer null. */
    public String execute(IWebview pWebview, String pActionName, String[] pArgs) {
        if ("close".equals(pActionName) && mNativeViews.get(pArgs[0]) != null) {
            destroyNativeView(mNativeViews.get(pArgs[0]));
        }
        return null;
    }

    public Object doForFeature(String pActionName, Object pParams) {
        return null;
    }

    public void destroyNativeView(NativeView pNV) {
        mNativeViews.remove(pNV.mUUID);
    }
}
