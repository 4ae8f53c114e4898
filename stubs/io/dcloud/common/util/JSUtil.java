// Stand-in for the host runtime: builds the scripts that carry answers and callbacks to the page.
package io.dcloud.common.util;

import io.dcloud.common.DHInterface.IWebview;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSUtil {
    public static final int OK = 1;
    public static final int ERROR = 2;

    /** Calls the page's callback: message is JSON when isJson, else a string; keepCallback leaves it registered. */
    public static void execCallback(IWebview webview, String callbackId, String message, int status, boolean isJson, boolean keepCallback) {
        String value = isJson ? message : JSONObject.quote(message);
        webview.evalJS("callback(" + JSONObject.quote(callbackId) + "," + status + "," + value + "," + keepCallback + ");");
    }

    public static void execCallback(IWebview webview, String callbackId, JSONObject message, int status, boolean keepCallback) {
        execCallback(webview, callbackId, message.toString(), status, true, keepCallback);
    }

    /** The page-side value of a return: a string literal when isString. */
    public static String wrapJsVar(String value, boolean isString) {
        return isString ? JSONObject.quote(value) : value;
    }

    public static String wrapJsVar(JSONArray value) {
        return value.toString();
    }
}
