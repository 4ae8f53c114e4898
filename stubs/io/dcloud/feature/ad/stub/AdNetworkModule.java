// Stand-in for an ad network's SDK, with the provider module that drives it: the network fills a request
// for a slot id made only of digits and refuses any other with an error status of its own. Like an SDK it
// answers later, on the main thread.
package io.dcloud.feature.ad.stub;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.dcloud.common.DHInterface.IApp;
import io.dcloud.feature.ad.AdFlowView;
import io.dcloud.feature.ad.IADBaseModule;
import io.dcloud.feature.ad.IADFlowView;
import io.dcloud.feature.nativeObj.NativeView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AdNetworkModule extends IADBaseModule {
    /** The height of an ad's text line below its 16:9 image. */
    static final int TEXT_HEIGHT = 60;

    private final String platform;
    private final int refusedStatus;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, Ad> ads = new HashMap<>();
    private final Map<NativeView, AdView> views = new HashMap<>();
    private volatile int status = -1;
    private int lastId;
    private RewardResultListener rewardListener;
    private boolean rewardLoaded;

    protected AdNetworkModule(String platform, int refusedStatus) {
        this.platform = platform;
        this.refusedStatus = refusedStatus;
    }

    private static boolean fills(String slotId) {
        return slotId != null && slotId.matches("[0-9]+");
    }

    private static JSONObject json(Object... pairs) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                object.put((String) pairs[i], pairs[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return object;
    }

    @Override
    public int getAdStutus() {
        return status;
    }

    @Override
    public void loadReward(IApp app, Activity activity, String slotId, String adpid, RewardResultListener listener) {
        main.post(() -> {
            rewardListener = listener;
            rewardLoaded = fills(slotId);
            if (rewardLoaded) {
                listener.load();
            } else {
                listener.error(refusedStatus, platform + " refused slot " + slotId, false);
            }
        });
    }

    @Override
    public void showReward() {
        main.post(() -> {
            if (rewardLoaded) {
                rewardListener.close(true);
            } else if (rewardListener != null) {
                rewardListener.error(-9999, platform + " has no rewarded video loaded", true);
            }
        });
    }

    @Override
    public void destroyReward() {
        main.post(() -> rewardLoaded = false);
    }

    @Override
    public void getADs(IApp app, Activity activity, String slotId, String adpid, int count, String type, String width, ADsRequestResultListener listener) {
        status = 0;
        main.post(() -> {
            if (!fills(slotId)) {
                status = -1;
                adStatus.remove(platform);
                listener.fail(json("code", refusedStatus, "message", platform + " refused slot " + slotId), platform);
                return;
            }
            JSONArray list = new JSONArray();
            for (int i = 0; i < count; i++) {
                Ad ad = new Ad(platform + "-" + ++lastId, slotId, adpid);
                ads.put(ad.id, ad);
                list.put(json("provider", platform, "id", ad.id, "title", ad.title));
            }
            status = 1;
            adStatus.put(platform, 2);
            listener.success(list, platform);
        });
    }

    @Override
    public Object findADs(JSONObject ad) {
        return ads.get(ad.optString("id"));
    }

    @Override
    public Map<String, String> findAdpIdMap(JSONObject ad) {
        Map<String, String> map = new HashMap<>();
        Ad found = ads.get(ad.optString("id"));
        if (found != null) {
            map.put("adid_ad", found.slotId);
            map.put("adid_dcloud", found.adpid);
        }
        return map;
    }

    @Override
    public int getTotalHeight(Context context, Object adData, int width) {
        return adData == null ? 0 : width * 9 / 16 + TEXT_HEIGHT;
    }

    @Override
    public void releaseAdData(JSONObject ad, Object extra) {
        ads.remove(ad.optString("id"));
    }

    @Override
    public IADFlowView createADFlowView(AdFlowView view, String adidAd, String adidDcloud) {
        return views.computeIfAbsent(view, v -> new AdView(view));
    }

    /** Drops the network's view for a closed view, and the ad bound in it. */
    @Override
    public void cleanAdData(NativeView view) {
        AdView adView = views.remove(view);
        if (adView != null && adView.ad != null) {
            ads.remove(adView.ad.id);
        }
    }

    static class Ad {
        final String id;
        final String slotId;
        final String adpid;
        final String title;

        Ad(String id, String slotId, String adpid) {
            this.id = id;
            this.slotId = slotId;
            this.adpid = adpid;
            this.title = "Ad " + id;
        }
    }

    /** The network's view of one flow ad: the ad's text and a dislike control. */
    class AdView extends LinearLayout implements IADFlowView {
        final TextView text;
        final AdFlowView owner;
        Ad ad;
        boolean downloading;

        AdView(AdFlowView owner) {
            super(owner.getContext());
            this.owner = owner;
            setOrientation(VERTICAL);
            text = new TextView(owner.getContext());
            Button dislike = new Button(owner.getContext());
            dislike.setText("Dislike");
            dislike.setOnClickListener(v -> owner.onEvent(AdFlowView.EVENT_DISLIKE, json("provider", platform)));
            addView(text);
            addView(dislike);
        }

        @Override
        public AdView getView() {
            return this;
        }

        @Override
        public void bind(Object adData) {
            ad = (Ad) adData;
            text.setText(ad == null ? "" : ad.title);
        }

        @Override
        public void renderingBind(Object adData) {
            bind(adData);
            int width = getResources().getDisplayMetrics().widthPixels;
            owner.onEvent(AdFlowView.EVENT_RENDERING, json("width", width, "height", getTotalHeight(getContext(), ad, width)));
        }

        @Override
        public void changeDownloadStatus() {
            downloading = !downloading;
            owner.onEvent(AdFlowView.EVENT_DOWNLOAD, json("status", downloading ? "downloading" : "paused"));
        }
    }
}
