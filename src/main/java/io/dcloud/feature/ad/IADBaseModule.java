package io.dcloud.feature.ad;

import android.app.Activity;
import android.content.Context;

import io.dcloud.common.DHInterface.IApp;
import io.dcloud.feature.nativeObj.NativeView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An ad provider module: one ad network's rewarded videos and flow ads. AdFlowMgr creates each
 * module by class name through its no-arg constructor.
 */
public abstract class IADBaseModule {
    /** Platform name to 2 once this module's last flow-ad request got ads. */
    public Map<String, Integer> adStatus = new HashMap<>();

    /** -1 before the first flow-ad request and once one failed, 0 while one is out, 1 once it has ads. */
    public abstract int getAdStutus();

    /**
     * The result comes later through the listener, not as a return value.
     */
    public abstract void loadReward(IApp app, Activity activity, String slotId, String adpid, RewardResultListener listener);

    public abstract void showReward();

    public abstract void destroyReward();

    /**
     * The answer comes through the listener's success or fail, each naming this module's platform.
     */
    public abstract void getADs(IApp app, Activity activity, String slotId, String adpid, int count, String type, String width, ADsRequestResultListener listener);

    /** The module's data for an ad that it handed out, or null. */
    public abstract Object findADs(JSONObject ad);

    /** "adid_ad" (the slot id) and "adid_dcloud" (the adpid) of an ad that the module handed out. */
    public abstract Map<String, String> findAdpIdMap(JSONObject ad);

    public abstract int getTotalHeight(Context context, Object adData, int width);

    public abstract void releaseAdData(JSONObject ad, Object extra);

    /**
     * adidAd and adidDcloud are the slot id and the adpid, as in findAdpIdMap.
     */
    public abstract IADFlowView createADFlowView(AdFlowView view, String adidAd, String adidDcloud);

    /** Drops what the module keeps for a view that was closed. */
    public abstract void cleanAdData(NativeView view);

    /**
     * The answers to one rewarded-video load and to the showing that follows it.
     */
    public interface RewardResultListener {
        void load();

        void error(int status, String msg, boolean isMsg);

        /**
         * isEnded is true when the video played to its end.
         */
        void close(boolean isEnded);
    }

    public interface ADsRequestResultListener {
        void success(JSONArray ads, String platform);

        /** failObj holds "code" and "message". */
        void fail(JSONObject failObj, String platform);
    }
}
