/*
 * Bridges ad actions from a webview's JavaScript to provider modules and native ad views. The
 * constructor creates the provider modules by reflection, and execute then dispatches on the
 * action name. For rewarded video, "RewardedVideoAd" records an adpid and a callback id under a
 * caller id. "load" then finds that adpid's config, either cached or pulled from the server, and
 * requireRewardedAds tries the providers in order on a background thread, recording the module
 * that loaded for "show", "getProvider" and "destroy". For feed ads, "getAds" queries every listed
 * provider and orders their replies by delays, "createAdView" adds AdFlowView instances to
 * mNativeViews, and "bind" and the listener actions work on those views by id.
 */
package io.dcloud.feature.ad;

import android.Manifest;
import android.app.Activity;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import io.dcloud.common.DHInterface.AbsMgr;
import io.dcloud.common.DHInterface.IMgr;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.adapter.util.PermissionUtil;
import io.dcloud.common.util.JSUtil;
import io.dcloud.common.util.TestUtil;
import io.dcloud.common.util.ThreadPool;
import io.dcloud.feature.ad.dcloud.ADHandler;
import io.dcloud.feature.ad.dcloud.IADReceiver;
import io.dcloud.feature.nativeObj.NativeBitmapMgr;
import io.dcloud.feature.nativeObj.NativeView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends NativeBitmapMgr, so it uses that class's mNativeViews map, and any action not handled
 * here falls through to the parent's execute.
 */
public class AdFlowMgr extends NativeBitmapMgr {
    //广告平台名称对应的广告模块
    private Map<String, IADBaseModule> providerList = new HashMap<>();
    /**
     * Caller id to adpid, filled by "RewardedVideoAd". "load" and "show" read it; an id never
     * registered yields null.
     */
    private Map<String, String> uuniDcloudAdIdMap = new HashMap<>();
    /**
     * Caller id to JS callback id, filled alongside the adpid map. Every rewarded event for that
     * id (load, error, close) is sent to this callback.
     */
    private Map<String, String> uuniCallbackIdMap = new HashMap<>();
    /**
     * Caller id to the module whose rewarded ad reported load(). It is filled only from the load
     * listener in requireRewardedAds, so "show", "getProvider" and "destroy" find a module only
     * after a successful load.
     */
    private Map<String, IADBaseModule> loadUuniRewardMap = new HashMap<>();

    /**
     * Error codes sent to JS as the 'code' field. The rewarded path also sends -5100 for provider
     * errors, which has no constant here.
     */
    private static final int ERROR_PARAMS = -5000;
    private static final int ERROR_ADPID = -5001;
    private static final int ERROR_ADPID_NO_AUTH = -5002;
    private static final int ERROR_NO_PROVODER = -5003;
    private static final int ERROR_NO_MODULE = -5004;
    private static final int ERROR_AD_LOAD = -5005;
    private static final int ERROR_AD_SHOW = -5006;

    /**
     * Used only when the server pull in "load" fails, so it tells a network or pull failure apart
     * from a bad config.
     */
    private static final int ERROR_AD_LOAD_FAIL = -5007;

    /**
     * Asks the feature manager (FeatureMgr, event 4, this feature id) for a map of provider name
     * to module class name. It then creates each module with its no-arg constructor.
     */
    public AdFlowMgr(AbsMgr pMgr, String pID) {
        HashMap<String, String> adRelateClassName = (HashMap<String, String>) pMgr.processEvent(IMgr.MgrType.FeatureMgr, 4, pID);
        for (Map.Entry<String, String> entry : adRelateClassName.entrySet()) {
            try {
                // A class that fails to load, build or cast is skipped without a log, so its
                // provider name is absent from providerList. Later checks then report it as a
                // missing module.
                providerList.put(entry.getKey(), (IADBaseModule) Class.forName(entry.getValue()).newInstance());
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns a JS value string for "getProvider", "getProviders" and "measureAdHeight" (when a
     * height is found). Most other handled actions return null, and results reach the page through
     * callbacks.
     */
    @Override
    public String execute(IWebview pWebview, String pActionName, String[] pArgs) {
        switch (pActionName) {
            case "load":
                // pArgs[0] is the caller id given earlier to "RewardedVideoAd". If that call did
                // not happen, adpid is null and the error below goes to a null callback id.
                String uniId = pArgs[0];
                String adpid = uuniDcloudAdIdMap.get(uniId);
                String callbackId = uuniCallbackIdMap.get(uniId);
                if (TextUtils.isEmpty(adpid)) {
                    rewardCallbackMsg(pWebview, callbackId, "error", ERROR_ADPID, "adpid不能为空", adpid);
                    return null;
                }
                // A non-empty cached config is used directly. The server pull below runs only when
                // the cache is null or empty.
                JSONObject cachedAdpids = AdSplashUtil.getUniad();//先读取uniad
                if (cachedAdpids == null || cachedAdpids.length() == 0) {
                    //从服务器拉取
                    ADHandler.pull(pWebview.getContext(), pWebview.obtainApp().obtainAppId(), false, new IADReceiver() {
                        @Override
                        public void onReceiver(JSONObject data) {
                            // The expected reply shape is data.uniad.adpids. If any level is
                            // missing or empty, the same "invalid adpid" error is sent.
                            JSONObject jsonData = data.optJSONObject("data");
                            if (jsonData != null && jsonData.has("uniad")) {
                                JSONObject uniad = jsonData.optJSONObject("uniad");

                                if (uniad != null && uniad.length() > 0) {
                                    JSONObject adpids = uniad.optJSONObject("adpids");
                                    if (adpids != null && adpids.length() > 0) {
                                        // adpids holds the entries for all adpids, and only this
                                        // adpid's entry is passed on. If it is absent,
                                        // requireRewardedAds reports the invalid-adpid error
                                        // itself.
                                        requireRewardedAds(pWebview, null, uniId, adpid, callbackId, adpids.optJSONObject(adpid));
                                    } else {
                                        rewardCallbackMsg(pWebview, callbackId, "error", ERROR_ADPID_NO_AUTH, "无效的广告位标识adpid，请使用正确的adpid", adpid);
                                    }
                                } else {
                                    rewardCallbackMsg(pWebview, callbackId, "error", ERROR_ADPID_NO_AUTH, "无效的广告位标识adpid，请使用正确的adpid", adpid);
                                }
                            } else {
                                rewardCallbackMsg(pWebview, callbackId, "error", ERROR_ADPID_NO_AUTH, "无效的广告位标识adpid，请使用正确的adpid", adpid);
                            }
                        }

                        @Override
                        public void onError(String type, String errorMsg) {
                            // A numeric errorMsg is treated as an HTTP status. For example, "404"
                            // becomes the message "http:404", while "timeout" stays as is. A
                            // parsed value of -1 counts as non-numeric.
                            int i = -1;
                            try {
                                i = Integer.parseInt(errorMsg);
                            } catch (Exception e) {

                            }
                            rewardCallbackMsg(pWebview, callbackId, "error", ERROR_AD_LOAD_FAIL, i != -1 ? "http:" + errorMsg : errorMsg, adpid);
                        }
                    });
                    return null;
                }
                // requireRewardedAds returns true when it has already sent an error, and false
                // once a background load has started. Both outcomes end with execute returning
                // null.
                if (requireRewardedAds(pWebview, null, uniId, adpid, callbackId, cachedAdpids.optJSONObject(adpid))) {
                    return null;
                }
                break;
            case "show":
                String uuniId = pArgs[0];
                String showAdpid = uuniDcloudAdIdMap.get(uuniId);
                String callId = uuniCallbackIdMap.get(uuniId);
                // The module is present only after its load() callback. Otherwise the page gets
                // ERROR_AD_SHOW on the registered callback.
                IADBaseModule module = loadUuniRewardMap.get(uuniId);
                if (module != null) {
                    module.showReward();
                } else {
                    rewardCallbackMsg(pWebview, callId, "error", ERROR_AD_SHOW, "广告没有加载成功就show了", showAdpid);
                }
                break;
            case "getProvider":
                String uni = pArgs[0];
                IADBaseModule adModule = loadUuniRewardMap.get(uni);
                String providerStr = "";
                if (adModule != null) {
                    // Maps the loaded module's class simple name to a short provider key. Any
                    // other class, or no loaded module, gives an empty string.
                    String simpleName = adModule.getClass().getSimpleName();
                    switch (simpleName) {
                        case "AD360Module":
                            providerStr = "360";
                            break;
                        case "ADGdtModule":
                            providerStr = "gdt";
                            break;
                        case "ADCsjModule":
                            providerStr = "csj";
                            break;
                    }
                }
                return JSUtil.wrapJsVar(providerStr, true);
            case "destroy":
                String uuid = pArgs[0];
                // Only tells the module to destroy its reward ad. The entry in loadUuniRewardMap
                // is left in place.
                IADBaseModule iadBaseModule = loadUuniRewardMap.get(uuid);
                if (iadBaseModule != null) {
                    iadBaseModule.destroyReward();
                }
                break;
            case "getProviders":
                // Lists the names of every module created in the constructor, in HashMap order.
                // The list is both sent to the callback in pArgs[0] and returned.
                JSONArray localProvider = new JSONArray();
                Set<String> set = providerList.keySet();
                for (String s : set) {
                    localProvider.put(s);
                }
                String providerCallbackId = pArgs[0];
                JSUtil.execCallback(pWebview, providerCallbackId, localProvider.toString(), JSUtil.OK, true, false);
                return JSUtil.wrapJsVar(localProvider);
            case "createAdView":
                // The arguments are an id, the native view id, an options JSON string, and an
                // optional view type defaulting to "nativeView". Options that fail to parse become
                // an empty object.
                String id = pArgs[0];
                String nativeViewId = pArgs[1];
                String viewType = "nativeView";
                if (pArgs.length > 3) {
                    viewType = pArgs[3];
                }
                JSONObject defaultOption;
                try {
                    defaultOption = new JSONObject(pArgs[2]);
                } catch (JSONException e) {
                    defaultOption = new JSONObject();
                }
                // A view id that already exists is left alone, so repeating createAdView does not
                // replace the view.
                if (mNativeViews.containsKey(nativeViewId)) {
                    break;
                }
                NativeView nativeView = null;
                // Only "UniAdView" creates a view, with its height option forced to "1000px". Any
                // other type adds nothing to mNativeViews.
                if (viewType.equals("UniAdView")) {
                    try {
                        defaultOption.put("height", "1000px");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    nativeView = new AdFlowView(pWebview.getContext(), pWebview, nativeViewId, id, defaultOption);
                }
                if (nativeView != null) {
                    mNativeViews.put(nativeView.mUUID, nativeView);
                }
                break;
            // pArgs[0] is the callback id and pArgs[1] the options JSON. count ends up as the
            // "count" option or, if that is absent, 3. The initial 10 survives only when parsing
            // fails before that point, and then adpid is empty and an error is sent anyway.
            case "getAds":
                JSONObject paramsOpts = null;
                String adpid_ad = null;
                int count = 10;
                String type = null;
                String width = null;
                try {
                    paramsOpts = new JSONObject(pArgs[1]);
                    adpid_ad = paramsOpts.getString("adpid");
                    if (paramsOpts.has("count")) {
                        count = paramsOpts.getInt("count");
                    } else {
                        count = 3;
                    }
                    width = paramsOpts.optString("width");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (TextUtils.isEmpty(adpid_ad)) {
                    String failCallback = "{'code':" + ERROR_PARAMS + ",'message':'adpid is empty'}";
                    JSUtil.execCallback(pWebview, pArgs[0], failCallback, JSUtil.ERROR, true, false);
                    return null;
                }
                // The adpid's config comes back as a JSON string. Anything that does not parse as
                // a JSON object, null included, is reported as ERROR_ADPID.
                String adpId = AdSplashUtil.getAdpId(pWebview.obtainApp(), adpid_ad);
                JSONObject adPair = null;
                try {
                    adPair = new JSONObject(adpId);
                } catch (Exception e) {
                    String failCallback = "{'code':" + ERROR_ADPID + ",'message':'adpid无效'}";
                    JSUtil.execCallback(pWebview, pArgs[0], failCallback, JSUtil.ERROR, true, false);
                    return null;
                }
                String orderStr = "";
                if (adPair != null) {
                    // "_psp_" holds the comma-separated provider order. The other keys of adPair
                    // map each provider name to that provider's own ad id.
                    if (adPair.has("_psp_")) {
                        orderStr = adPair.optString("_psp_");
                    }
                }
                if (TextUtils.isEmpty(orderStr)) {
                    String failCallback = "{'code':" + ERROR_ADPID_NO_AUTH + ",'message':'no available ad'}";
                    JSUtil.execCallback(pWebview, pArgs[0], failCallback, JSUtil.ERROR, true, false);
                    return null;
                }
                // List.remove(Object) drops only the first match. For example, "dcloud,csj,gdt"
                // becomes [csj, gdt], and ",csj" splits to ["", "csj"] and becomes [csj].
                List<String> orderList = new ArrayList<String>(Arrays.asList(orderStr.split(",")));
                orderList.remove("");
                orderList.remove("dcloud");
                boolean hasModule = false;
                // At least one listed provider must have a created module, or the request fails
                // with ERROR_NO_PROVODER.
                for (int x = 0; x < orderList.size(); x++) {
                    if (providerList.size() > 0 && providerList.get(orderList.get(x)) != null) {
                        hasModule = true;
                        break;
                    }
                }
                if (!hasModule) {
                    Logger.d("phoneState-1", "未集成相应广告模块" + orderList.toString());
                    String failCallback = "{'code':" + ERROR_NO_PROVODER + ",'message':'未集成相应广告模块'}";
                    JSUtil.execCallback(pWebview, pArgs[0], failCallback, JSUtil.ERROR, true, false);
                    return null;
                }
                Logger.d("phoneState0", orderList.toString());
                // Applies only where PermissionUtil.isEMUIRom is true and the API level is 26 or
                // higher. It also needs more than one listed provider, "csj" first, and more than
                // one module. The shuffle runs only when the permission check returns -1.
                if (PermissionUtil.isEMUIRom(pWebview.getActivity()) && Build.VERSION.SDK_INT >= 26) {
                    if (orderList.size() > 1 && "csj".equals(orderList.get(0)) && providerList.size() > 1) {
                        int phoneState = PermissionUtil.checkSelfPermission(pWebview.getActivity(), Manifest.permission.READ_PHONE_STATE, pWebview.obtainApp().obtainAppName());
                        Logger.d("phoneState1", phoneState + " = " + orderList.toString());
                        if (phoneState == -1) {
                            //未获得读取手机状态权限时，随机打乱加载顺序
                            Collections.shuffle(orderList);
                            // If "csj" is still first after the shuffle, that request asks for a
                            // single ad.
                            if ("csj".equals(orderList.get(0))) {
                                count = 1;
                            }
                            Logger.d("phoneState2", phoneState + " = " + orderList.toString());
                        }
                    }
                }
                if (orderList.isEmpty()) {
                    String failCallback = "{'code':" + ERROR_NO_MODULE + ",'message':'no available ad'}";
                    JSUtil.execCallback(pWebview, pArgs[0], failCallback, JSUtil.ERROR, true, false);
                    return null;
                }
                if (providerList.size() == 0) {
                    String failCallback = "{'code':" + ERROR_AD_LOAD + ",'message':'no provider'}";
                    JSUtil.execCallback(pWebview, pArgs[0], failCallback, JSUtil.ERROR, true, false);
                    return null;
                }
                // Any "_type_" other than "template" or "custom", including a missing one, is
                // treated as "template".
                final String _type_ = adPair.optString("_type_");
                if (TextUtils.isEmpty(_type_) || !(_type_.equals("template") || _type_.equals("custom"))) {
                    type = "template";
                } else {
                    type = _type_;
                }
                Activity activity = pWebview.getActivity();
                // Starts a request to every listed provider that has a module and a non-empty ad
                // id, all in this one pass without waiting. Each reply arrives on its own
                // listener, so several success or fail callbacks can race.
                for (int i = 0; i < orderList.size(); i++) {
                    IADBaseModule provider = providerList.get(orderList.get(i));
                    String source = adPair.optString(orderList.get(i));
                    if (provider != null && !TextUtils.isEmpty(source)) {
                        // Each provider gets its own ad id as source, plus the page-level
                        // adpid_ad, count, type and width.
                        provider.getADs(pWebview.obtainApp(), activity, source, adpid_ad, count, type, width, new IADBaseModule.ADsRequestResultListener() {
                            @Override
                            public void success(final JSONArray jsonArray, final String platform) {
                                Logger.d("finalOrderList", platform);
                                //在子线程中按平台顺序延时后再回调
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        boolean csjBefore = false;
                                        // A successful result is held back according to the
                                        // platform's position in orderList. If "csj" appears
                                        // earlier in the list, the wait is 2500 ms. Otherwise it
                                        // is index * 300 ms, so the third platform (index 2) waits
                                        // 600 ms. A platform missing from the list has index -1,
                                        // so no earlier platforms are checked.
                                        for (int i = 0; i < orderList.indexOf(platform); i++) {
                                            if ("csj".equals(orderList.get(i))) {
                                                csjBefore = true;
                                                break;
                                            }
                                        }
                                        if (csjBefore) {
                                            Logger.d("finalOrderList", platform + " = csjBefore:" + csjBefore + " = stop 2500");
                                            SystemClock.sleep(2500);
                                        } else {
                                            Logger.d("finalOrderList", platform + " = csjBefore:" + csjBefore + " = stop " + (orderList.indexOf(platform) * 300));
                                            SystemClock.sleep((orderList.indexOf(platform) * 300));
                                        }
                                        // After the wait, this result is dropped if any provider
                                        // earlier in the order has status 2 under its own name in
                                        // its adStatus map. For example, with order [gdt, csj] and
                                        // csj succeeding, csj waits 300 ms and is then dropped if
                                        // gdt shows 2.
                                        for (int i = 0; i < orderList.indexOf(platform); i++) {
                                            IADBaseModule provider = providerList.get(orderList.get(i));
                                            if (provider != null) {
                                                Integer adStatus = provider.adStatus.get(orderList.get(i));
                                                Logger.d("finalOrderList", platform + " = " + orderList.get(i) + " status = " + adStatus);
                                                if (adStatus != null && adStatus == 2) {
                                                    Logger.d("finalOrderList", platform + " = return");
                                                    return;
                                                }
                                            }
                                        }
                                        Logger.d("finalOrderList", platform + " = execCallback");

                                        // A null ad array from the provider is sent as an empty
                                        // "ads" array, so the page always receives the key.
                                        JSONObject successCallback = new JSONObject();
                                        try {
                                            if (jsonArray != null) {
                                                successCallback.put("ads", jsonArray);
                                            } else {
                                                successCallback.put("ads", new JSONArray());
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        JSUtil.execCallback(pWebview, pArgs[0], successCallback, JSUtil.OK, false);

                                    }
                                }).start();
                            }

                            @Override
                            public void fail(JSONObject failObj, String platform) {
                                // A failure stays silent while any listed module's getAdStutus()
                                // returns 0 or 1. The error reaches the page only when no listed
                                // module is in either state.
                                for (int i = 0; i < orderList.size(); i++) {
                                    IADBaseModule provider = providerList.get(orderList.get(i));
                                    if (provider != null) {
                                        if (provider.getAdStutus() == 0) {
                                            return;
                                        }
                                        if (provider.getAdStutus() == 1) {
                                            return;
                                        }
                                    }
                                }
                                // If failObj lacks "code" or "message", the exception is only
                                // printed and the missing value stays null in the message built
                                // below.
                                String code = null;
                                String message = null;
                                try {
                                    code = failObj.getString("code");
                                    message = failObj.getString("message");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                String failCallback = "{'code':" + code + ",'message':" + JSONObject.quote(message) + "}";
                                JSUtil.execCallback(pWebview, pArgs[0], failCallback, JSUtil.ERROR, true, false);
                            }
                        });
                    }
                }

                break;
            case "RewardedVideoAd":
                // pArgs[0] is the caller id, pArgs[1] the options with "adpid", and pArgs[2] the
                // callback id. Registering the same id again overwrites both maps, and a parse
                // failure stores a null adpid that "load" later rejects.
                String rewardId = pArgs[0];
                String cId = pArgs[2];
                String rewardAdpid = null;
                try {
                    rewardAdpid = new JSONObject(pArgs[1]).getString("adpid");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                uuniDcloudAdIdMap.put(rewardId, rewardAdpid);
                uuniCallbackIdMap.put(rewardId, cId);
                break;
            case "releaseAdData":
                try {
                    // The options name the provider whose ad data should be released. An unknown
                    // or missing provider is ignored.
                    JSONObject releaseOpt = new JSONObject(pArgs[0]);
                    String providerName = releaseOpt.optString("provider");
                    IADBaseModule provider = providerList.get(providerName);
                    if (provider != null) {
                        provider.releaseAdData(releaseOpt, null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case "measureAdHeight":
                try {
                    // pArgs[0] is a size in page units. It is scaled to pixels for the provider,
                    // and the height is scaled back. For example, level 360 at scale 2.0 passes
                    // 720, and a 500 px height returns 250.
                    int level = Integer.parseInt(pArgs[0]);
                    JSONObject optAd = new JSONObject(pArgs[1]);
                    String providerName = optAd.optString("provider");
                    IADBaseModule provider = providerList.get(providerName);
                    if (provider != null) {
                        Object adData = provider.findADs(optAd);
                        if (adData != null) {
                            int dip = (int) (level * pWebview.getScale());
                            int totalHeight = provider.getTotalHeight(pWebview.getContext(), adData, dip);
                            totalHeight = (int) (totalHeight / pWebview.getScale());
                            return JSUtil.wrapJsVar(totalHeight + "", true);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Reached when the provider or its ad data is not found, or the JSON fails to
                // parse, so the page gets null instead of a height.
                break;
            case "bind":
            case "renderingBind":
                // pArgs[1] is the view id and pArgs[2] the ad JSON, whose "provider" picks the
                // module. If the JSON fails to parse, providerName stays null and nothing happens.
                String nativeViewIds = pArgs[1];
                JSONObject ad = null;
                String providerName = null;
                try {
                    ad = new JSONObject(pArgs[2]);
                    providerName = ad.optString("provider");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (providerName != null) {
                    IADBaseModule provider = providerList.get(providerName);
                    if (provider != null) {
                        Object adData = provider.findADs(ad);
                        // The module supplies the two ids for this ad under the keys "adid_ad" and
                        // "adid_dcloud", which go into the provider's flow view.
                        Map<String, String> adpIdMap = provider.findAdpIdMap(ad);
                        String bindAdpidAd = adpIdMap.get("adid_ad");
                        String adpid_dcloud = adpIdMap.get("adid_dcloud");
                        // The cast expects the view under this id to be the AdFlowView that
                        // createAdView made for "UniAdView".
                        AdFlowView bind = (AdFlowView) mNativeViews.get(nativeViewIds);
                        if (bind != null) {
                            // A flow view is created on every bind, but only the first one is
                            // attached. Later binds reuse the existing child and only pass it new
                            // ad data.
                            IADFlowView adFlowView = provider.createADFlowView(bind, bindAdpidAd, adpid_dcloud);
                            if (bind.getChildView() == null) {
                                //只能设置一次
                                bind.setChildView(adFlowView);
                            }
                            // "bind" and "renderingBind" share the lookup above and differ only in
                            // which AdFlowView method receives the ad data.
                            if (pActionName.equalsIgnoreCase("bind")) {
                                bind.bind(adData);
                            } else {
                                bind.renderingBind(adData);
                            }
                        }
                    }
                }

                break;
            case "setDownloadListener":
                // The listener actions all take the view id in pArgs[1] and hand the whole
                // argument array to the view. An unknown id is ignored.
                String nvId = pArgs[1];
                AdFlowView bindView = (AdFlowView) mNativeViews.get(nvId);
                if (bindView != null) {
                    bindView.setDownloadListener(pWebview, pArgs);
                }
                break;
            case "setRenderingListener":
                String rendId = pArgs[1];
                bindView = (AdFlowView) mNativeViews.get(rendId);
                if (bindView != null) {
                    bindView.setRenderingListener(pWebview, pArgs);
                }
                break;
            case "setDislikeListener":
                String dislId = pArgs[1];
                bindView = (AdFlowView) mNativeViews.get(dislId);
                if (bindView != null) {
                    bindView.setDislikeListener(pWebview, pArgs);
                }
                break;
            case "changeDownloadStatus":
                String changeViewId = pArgs[1];
                bindView = (AdFlowView) mNativeViews.get(changeViewId);
                if (bindView != null) {
                    bindView.changeDownloadStatus();
                }
                break;
            default:
                // Unhandled action names go to NativeBitmapMgr, so its own native-view actions
                // still work on this manager.
                return super.execute(pWebview, pActionName, pArgs);
        }
        return null;
    }

    /**
     * Checks the config in order: empty entry, no "_psp_", empty list after filtering, no modules,
     * no listed module. Each failure sends its own error and returns true. Otherwise it starts the
     * ordered load thread and returns false, and results arrive through callbackId.
     */
    private boolean requireRewardedAds(IWebview pWebview, String id, String uniId, String adpid, final String callbackId, JSONObject adpids) {
        if (adpids == null || adpids.length() == 0) {
            rewardCallbackMsg(pWebview, callbackId, "error", ERROR_ADPID_NO_AUTH, "无效的广告位标识adpid，请使用正确的adpid", adpid);
            return true;
        }
        String orderStr = null;
        if (adpids.has("_psp_")) {
            orderStr = adpids.optString("_psp_");
        }
        if (TextUtils.isEmpty(orderStr)) {
            rewardCallbackMsg(pWebview, callbackId, "error", ERROR_NO_PROVODER, "未开通广告，请在广告平台申请并确保已审核通过", adpid);
            return true;
        }
        //广告平台加载顺序
        final List<String> orderList = new ArrayList<String>(Arrays.asList(orderStr.split(",")));
        // As in "getAds", only the first "" and the first "dcloud" are removed.
        orderList.remove("");
        orderList.remove("dcloud");

        if (orderList.isEmpty()) {
            rewardCallbackMsg(pWebview, callbackId, "error", ERROR_NO_PROVODER, "未开通广告，请在广告平台申请并确保已审核通过", adpid);
            return true;
        }

        if (providerList.size() == 0) {
            rewardCallbackMsg(pWebview, callbackId, "error", ERROR_AD_LOAD, "广告加载失败，请尝试重新加载", adpid);
            return true;
        }

        boolean hasModule = false;
        for (int i = 0; i < orderList.size(); i++) {
            if (providerList.size() > 0 && providerList.get(orderList.get(i)) != null) {
                hasModule = true;
                break;
            }
        }

        if (!hasModule) {
            Logger.d("phoneState-1", "未集成相应广告模块" + orderList.toString());
            rewardCallbackMsg(pWebview, callbackId, "error", ERROR_NO_MODULE, "无广告模块，打包时请配置要使用的广告模块", adpid);
            return true;
        }
        Logger.d("phoneState0", orderList.toString());
        final Activity activity = pWebview.getActivity();
        // Polls every 100 ms. When no load is in flight, it starts loading the current provider;
        // the listener moves the index on error and sets loadSuccess on load. For example, with
        // [a, b], if a fails then b starts on a later poll, and the loop ends once b loads or the
        // list runs out.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The one-element arrays let the listener callbacks change the state, and
                // isLoading also serves as the lock object.
                final int[] currentOrderIndex = {0};
                final boolean[] isLoading = {false};
                final boolean[] loadSuccess = {false};
                String[] errorMsg = {""};
                while (currentOrderIndex[0] < orderList.size() && !loadSuccess[0]) {
                    Logger.d("currentOrderIndex", "currentOrderIndex : " + currentOrderIndex[0]);

                    // The listener runs on another thread: the state is read and changed under
                    // one lock, and read again there, as it may have moved on since the check above.
                    synchronized (isLoading) {
                        if (!isLoading[0] && !loadSuccess[0] && currentOrderIndex[0] < orderList.size()) {
                            //获取当前应该加载的
                            String p = orderList.get(currentOrderIndex[0]);
                            IADBaseModule module = providerList.get(p);
                            // The provider's own ad id is stored under its name in the adpids
                            // entry. It is passed with the page-level adpid.
                            String adpid_ad = adpids.optString(p);
                            if (module != null) {
                                // Collects a trail for the final error message. With a failing
                                // with status -3 and b with -7, it becomes "a:-3,b:-7,".
                                errorMsg[0] = errorMsg[0] + p;
                                Logger.d("currentOrderIndex", "module : " + orderList.get(currentOrderIndex[0]));
                                isLoading[0] = true;
                                module.loadReward(pWebview.obtainApp(), activity, adpid_ad, adpid, new IADBaseModule.RewardResultListener() {
                                    @Override
                                    public void load() {
                                        // Marks success so the polling loop stops. It then records
                                        // the module for "show", "getProvider" and "destroy" and
                                        // sends the load event.
                                        Logger.d("currentOrderIndex", orderList.get(currentOrderIndex[0]) + " load");
                                        synchronized (isLoading) {
                                            isLoading[0] = false;
                                            loadSuccess[0] = true;
                                            currentOrderIndex[0]++;
                                        }
                                        loadUuniRewardMap.put(uniId, module);
                                        rewardCallbackMsg(pWebview, callbackId, "load", 0, null, null);
                                    }

                                    @Override
                                    public void error(int status, String msg, boolean isMsg) {
                                        Logger.d("currentOrderIndex", " error msg " + msg);
                                        // When isMsg is set, this provider's error also goes to
                                        // the page at once. Status -9999 is sent with
                                        // ERROR_AD_SHOW and the provider's message, and any other
                                        // status as -5100 with the provider name and status.
                                        if (isMsg) {
                                            if (status == -9999) {
                                                rewardCallbackMsg(pWebview, callbackId, "error", ERROR_AD_SHOW, msg, adpid);
                                            } else {
                                                rewardCallbackMsg(pWebview, callbackId, "error", -5100, "其他错误，聚合广告商内部错误 " + p + ":" + status, adpid);
                                            }
                                        }
                                        // A -9999 status is left out of the trail, so only the
                                        // provider name recorded before loading shows for it.
                                        if (status != -9999) {
                                            errorMsg[0] = errorMsg[0] + ":" + status + ",";
                                        }
                                        // Clearing isLoading and moving the index lets the next
                                        // poll start the next provider. Once the loop has ended,
                                        // this change starts nothing.
                                        synchronized (isLoading) {
                                            isLoading[0] = false;
                                            loadSuccess[0] = false;
                                            currentOrderIndex[0]++;
                                        }
                                    }

                                    @Override
                                    public void close(boolean isEnded) {
                                        // After a successful load the index has passed the loaded
                                        // provider, so the log clamps it to stay inside the list.
                                        Logger.d("currentOrderIndex", orderList.get(currentOrderIndex[0] >= orderList.size() ? orderList.size() - 1 : currentOrderIndex[0]) + " close");
                                        isLoading[0] = false;
                                        // isEnded is passed as code 1 or 0, and rewardCallbackMsg
                                        // turns it back into the boolean 'isEnded'.
                                        rewardCallbackMsg(pWebview, callbackId, "close", isEnded ? 1 : 0, null, null);
                                    }
                                });
                            } else {
                                currentOrderIndex[0]++;
                            }
                        }
                    }
                    SystemClock.sleep(100);
                }
                // Sent only if no provider loaded. Errors reported with isMsg may already have
                // reached the page before this one.
                if (!loadSuccess[0]) {
                    rewardCallbackMsg(pWebview, callbackId, "error", ERROR_AD_LOAD, "广告加载失败，请尝试重新加载 " + errorMsg[0], adpid);
                }
            }
        }).start();
        return false;
    }

    /**
     * Builds the event object for the rewarded callback as a single-quoted string. The error event
     * carries the code and message, load carries empty args, and close carries isEnded. Any other
     * evt sends nothing.
     */
    private void rewardCallbackMsg(final IWebview webview, String callbackId, String evt, int code, String msg, final String adpid) {
        if ("error".equals(evt)) {
            // JSONObject.quote wraps and escapes the message so quotes inside it do not break the
            // string.
            String errorMsg = "{'evt':'" + evt + "','args':{'code':" + code + ",'message':" + JSONObject.quote(msg) + "}}";
            JSUtil.execCallback(webview, callbackId, errorMsg, JSUtil.OK, true, true);
            // Each error is also passed to TestUtil.PointTime.pre with the adpid, code and
            // message, on a ThreadPool task instead of the caller's thread.
            ThreadPool.self().addThreadTask(new Runnable() {
                @Override
                public void run() {
                    TestUtil.PointTime.pre(adpid, code, msg);
                }
            });
        } else if ("load".equals(evt)) {
            JSUtil.execCallback(webview, callbackId, "{'evt':'" + evt + "','args':{}}", JSUtil.OK, true, true);
        } else if ("close".equals(evt)) {
            JSUtil.execCallback(webview, callbackId, "{'evt':'" + evt + "','args':{'isEnded':" + (code == 1) + "}}", JSUtil.OK, true, true);
        }
    }

    @Override
    public Object doForFeature(String pActionName, Object pParams) {
        // "createAdView" stops here with null, so NativeBitmapMgr's doForFeature never sees it.
        // All other actions go to the parent.
        if ("createAdView".equals(pActionName)) {
            return null;
        }
        return super.doForFeature(pActionName, pParams);
    }

    @Override
    public synchronized void destroyNativeView(NativeView pNV) {
        for (IADBaseModule module : providerList.values()) {
            if (module != null) {
                if(pNV instanceof AdFlowView) {
                    module.cleanAdData(pNV);
                }
            }
        }
        super.destroyNativeView(pNV);
    }
}
