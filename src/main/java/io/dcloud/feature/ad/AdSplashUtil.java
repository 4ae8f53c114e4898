package io.dcloud.feature.ad;

import io.dcloud.common.DHInterface.IApp;

import org.json.JSONObject;

/** The cached ad configuration, kept once ADHandler has pulled it from the ad configuration server. */
public class AdSplashUtil {
    /**
     * Never null: saveUniad(null) resets the cache to an empty object.
     */
    private static JSONObject uniad = new JSONObject();

    public static synchronized void saveUniad(JSONObject pulled) {
        uniad = pulled == null ? new JSONObject() : pulled;
    }

    /** The cached configuration keyed by adpid, each entry with "_psp_", "_type_" and a slot id per provider; empty until pulled. */
    public static synchronized JSONObject getUniad() {
        // With no "adpids", the caller gets a fresh empty object, so writes to it are not kept.
        JSONObject adpids = uniad.optJSONObject("adpids");
        return adpids == null ? new JSONObject() : adpids;
    }

    /** That adpid's entry of the cached configuration as JSON text, or null. */
    public static String getAdpId(IApp app, String adpid) {
        JSONObject entry = getUniad().optJSONObject(adpid);
        return entry == null ? null : entry.toString();
    }
}
