package io.dcloud.feature.ad.dcloud;

import org.json.JSONObject;

/** Hears the answer of the ad configuration server. */
public interface IADReceiver {
    /**
     * Gets the whole answer, on ADHandler's worker thread.
     */
    void onReceiver(JSONObject data);

    /**
     * type is "http" with the status number, or "net" with the failure's message.
     */
    void onError(String type, String errorMsg);
}
