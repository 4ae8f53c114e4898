/*
 * Checks each action end to end through AdFlowMgr.execute, reading both the returned value and the
 * callback scripts the page receives. Every test starts a fresh configuration server, clears
 * AdSplashUtil's static cache, and builds a manager with the gdt and csj modules plus a provider
 * whose class does not exist. The network modules fill only slot ids made of digits and refuse
 * other ids with 4001 or 4002, and the expected codes and messages depend on that. The adpids used
 * (A1, A2, B1, B2, N1, X1, Z9) come from app1's uniad in stubs/adconfig.json.
 */
package io.dcloud.feature.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import io.dcloud.feature.ad.dcloud.ADHandler;
import io.dcloud.host.AdConfigServer;
import io.dcloud.host.HostFeatureMgr;
import io.dcloud.host.HostWebview;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The jobs, through AdFlowMgr as the host drives it, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class AdFlowMgrTest {
    /**
     * A fresh gdt module names its ads platform + "-" + a running count, so the first ad it hands
     * out is gdt-1.
     */
    private static final String GDT_1 = "{\"provider\":\"gdt\",\"id\":\"gdt-1\"}";

    private AdConfigServer server;
    private Activity activity;
    private HostWebview webview;
    private AdFlowMgr mgr;
    private String returned;

    @Before
    public void setUp() throws Exception {
        server = new AdConfigServer("stubs/adconfig.json");
        System.setProperty(ADHandler.SERVER_PROPERTY, server.url());
        // The cache is static, so without this reset it would carry over from earlier tests. That
        // would break the tests that count server requests or expect an empty cache.
        AdSplashUtil.saveUniad(null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        webview = new HostWebview(activity, "app1", "Test");
        Map<String, String> providers = AdFlowExample.providers();
        // The class for "x" does not exist, and getProvidersAnswersTheModulesThatWereCreated still
        // expects exactly two providers.
        providers.put("x", "io.dcloud.feature.ad.NoSuchModule");
        mgr = new AdFlowMgr(new HostFeatureMgr(providers), "ad");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Executes one call as the host does, and answers the scripts that reached the page. */
    private String call(String action, String... args) throws Exception {
        returned = mgr.execute(webview, action, args);
        // returned keeps execute's value, while the method returns the page scripts joined by
        // newlines. A result with no "\n" therefore means exactly one script ran.
        return String.join("\n", AdFlowExample.settle(webview));
    }

    private void cacheConfiguration() throws Exception {
        // Caches app1's uniad from the same file the server serves, just as ADHandler does on a
        // 200 answer, so later calls need no request.
        JSONObject apps = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/adconfig.json")), "UTF-8"));
        AdSplashUtil.saveUniad(apps.getJSONObject("app1").getJSONObject("uniad"));
    }

    private String load(String uniId, String adpid) throws Exception {
        // Creates the rewarded video with callback "cb-" + uniId and then loads it; only the
        // load's scripts are returned.
        call("RewardedVideoAd", uniId, "{\"adpid\":\"" + adpid + "\"}", "cb-" + uniId);
        return call("load", uniId);
    }

    private static JSONArray ads(String page) throws Exception {
        // Takes the JSON object from the first { to the last } of a callback script and reads its
        // ads array.
        return new JSONObject(page.substring(page.indexOf('{'), page.lastIndexOf('}') + 1)).getJSONArray("ads");
    }

    private AdFlowView createBoundView() throws Exception {
        cacheConfiguration();
        // Fetching two B1 ads makes gdt-1 known to the gdt module, so the bind below has an ad to
        // show.
        call("getAds", "cb", "{\"adpid\":\"B1\",\"count\":2}");
        call("createAdView", "ad-1", "v1", "{}", "UniAdView");
        call("bind", "ad-1", "v1", GDT_1);
        return (AdFlowView) mgr.mNativeViews.get("v1");
    }

    @Test
    public void getProvidersAnswersTheModulesThatWereCreated() throws Exception {
        String page = call("getProviders", "cb");
        JSONArray providers = new JSONArray(returned);
        assertEquals(2, providers.length());
        assertTrue(returned.contains("\"gdt\"") && returned.contains("\"csj\""));
        // 1 is JSUtil.OK, and false means the callback is not kept.
        assertEquals("callback(\"cb\",1," + returned + ",false);", page);
    }

    @Test
    public void loadPullsTheConfigurationAndFallsBackInOrder() throws Exception {
        String page = load("r1", "A1");
        // Exactly one request, because setUp emptied the cache.
        assertEquals(1, server.requests.get());
        assertTrue(page, page.contains("{'evt':'load','args':{}}"));
    }

    @Test
    public void loadUsesTheCachedConfiguration() throws Exception {
        cacheConfiguration();
        assertTrue(load("r1", "A1").contains("'evt':'load'"));
        // With the configuration cached, load sends no request at all.
        assertEquals(0, server.requests.get());
    }

    @Test
    public void showPlaysTheLoadedVideoUntilItCloses() throws Exception {
        load("r1", "A1");
        // The module closes the video with isEnded true, and the callback stays registered.
        assertEquals("callback(\"cb-r1\",1,{'evt':'close','args':{'isEnded':true}},true);", call("show", "r1"));
    }

    @Test
    public void getProviderNamesTheModuleThatLoaded() throws Exception {
        call("getProvider", "r1");
        // Before any load, the provider comes back as an empty quoted string.
        assertEquals("\"\"", returned);
        load("r1", "A1");
        call("getProvider", "r1");
        assertEquals("\"gdt\"", returned);
    }

    @Test
    public void destroyDropsTheVideo() throws Exception {
        load("r1", "A1");
        call("destroy", "r1");
        assertTrue(call("show", "r1").contains("'code':-5006"));
    }

    @Test
    public void loadReportsEachFailure() throws Exception {
        // The server answers 404 for an unknown app id, ADHandler reports it as
        // onError("http","404"), and the page gets -5007 with "http:404".
        webview = new HostWebview(activity, "no-such-app", "Test");
        assertTrue(load("r1", "A1").contains("'code':-5007,'message':\"http:404\""));
        webview = new HostWebview(activity, "app1", "Test");
        assertTrue(call("load", "never-created").contains("'code':-5001"));
        // Each of these adpids is expected to end in its own error code.
        assertTrue(load("r2", "Z9").contains("'code':-5002"));
        assertTrue(load("r3", "N1").contains("'code':-5003"));
        assertTrue(load("r4", "X1").contains("'code':-5004"));
        // Both providers are tried in order and each refusal status is appended with a trailing
        // comma. Repeating the load three times shows the message does not grow from one load to
        // the next.
        for (int i = 0; i < 3; i++) {
            assertTrue(load("r5", "A2").contains("'code':-5005,'message':\"广告加载失败，请尝试重新加载 gdt:4001,csj:4002,\""));
        }
        // A failed load leaves nothing to show.
        assertTrue(call("show", "r5").contains("'code':-5006"));
    }

    @Test
    public void getAdsAnswersOnceWithTheFirstProviderThatFills() throws Exception {
        cacheConfiguration();
        String page = call("getAds", "cb", "{\"adpid\":\"B1\",\"count\":2}");
        // Only one callback arrives, even though a later provider could have been tried.
        assertFalse(page, page.contains("\n"));
        JSONArray ads = ads(page);
        assertEquals(2, ads.length());
        assertEquals("gdt", ads.getJSONObject(1).getString("provider"));
    }

    @Test
    public void getAdsFallsBackAndReportsEachFailure() throws Exception {
        // With an empty cache, getAds answers -5001.
        assertTrue(call("getAds", "cb", "{\"adpid\":\"B1\"}").contains("'code':-5001"));
        cacheConfiguration();
        JSONArray ads = ads(call("getAds", "cb", "{\"adpid\":\"B2\"}"));
        // B2 falls back to csj, and with no count given the answer holds three ads.
        assertEquals(3, ads.length());
        assertEquals("csj", ads.getJSONObject(0).getString("provider"));
        // When every provider refuses, getAds passes on the last provider's own code and message
        // with status 2, unlike load's -5005 summary.
        assertEquals("callback(\"cb\",2,{'code':4002,'message':\"csj refused slot csj-slot\"},false);",
                call("getAds", "cb", "{\"adpid\":\"A2\"}"));
        // A request with no adpid answers -5000.
        assertTrue(call("getAds", "cb", "{\"count\":2}").contains("'code':-5000"));
        assertTrue(call("getAds", "cb", "{\"adpid\":\"N1\"}").contains("'code':-5002"));
        assertTrue(call("getAds", "cb", "{\"adpid\":\"X1\"}").contains("'code':-5003"));
    }

    @Test
    public void measureAdHeightScalesTheWidthAndTheHeight() throws Exception {
        createBoundView();
        webview.setScale(2);
        call("measureAdHeight", "100", GDT_1);
        // A width of 100 at scale 2 becomes 200 px. The module gives 200*9/16+60 = 112+60 = 172,
        // and dividing by 2 returns "86".
        assertEquals("\"" + (200 * 9 / 16 + 60) / 2 + "\"", returned);
    }

    @Test
    public void releaseAdDataForgetsTheAd() throws Exception {
        createBoundView();
        call("releaseAdData", GDT_1);
        call("measureAdHeight", "100", GDT_1);
        // Once the module forgets the ad, measureAdHeight returns null.
        assertNull(returned);
    }

    @Test
    public void createAdViewRegistersOneViewPerId() throws Exception {
        call("createAdView", "ad-1", "v1", "{}", "UniAdView");
        AdFlowView first = (AdFlowView) mgr.mNativeViews.get("v1");
        call("createAdView", "ad-1", "v1", "{}", "UniAdView");
        call("createAdView", "ad-2", "v2", "{}", "nativeView");
        assertSame(first, mgr.mNativeViews.get("v1"));
        // A second create with the same id keeps the first view, and type "nativeView" registers
        // nothing.
        assertEquals(1, mgr.mNativeViews.size());
        // Called with null arguments, createAdView through doForFeature returns null.
        assertNull(mgr.doForFeature("createAdView", null));
    }

    @Test
    public void bindShowsTheAdAndRenderingBindReportsItsHeight() throws Exception {
        AdFlowView view = createBoundView();
        assertEquals("Ad gdt-1\nDislike\n", AdFlowExample.look(view, null));
        call("setRenderingListener", "ad-1", "v1", "cb-r");
        // Robolectric's default display is 320 px wide, so the height is 320*9/16+60 = 180+60 =
        // 240.
        assertEquals("callback(\"cb-r\",1,{\"width\":320,\"height\":240},true);", call("renderingBind", "ad-1", "v1", GDT_1));
    }

    @Test
    public void listenersHearTheViewsEvents() throws Exception {
        AdFlowView view = createBoundView();
        call("setDownloadListener", "ad-1", "v1", "cb-d");
        call("setDislikeListener", "ad-1", "v1", "cb-x");
        assertTrue(call("changeDownloadStatus", "ad-1", "v1").contains("{\"status\":\"downloading\"}"));
        // Each call toggles the state, so the first answers downloading and the second paused.
        assertTrue(call("changeDownloadStatus", "ad-1", "v1").contains("{\"status\":\"paused\"}"));
        // The click runs synchronously here, and settle then collects the dislike script.
        AdFlowExample.look(view, "Dislike");
        assertTrue(AdFlowExample.settle(webview).get(0).startsWith("callback(\"cb-x\",1,"));
    }

    @Test
    public void destroyNativeViewCleansTheModulesData() throws Exception {
        // destroyNativeView makes the module drop the ad bound in the view (gdt-1). gdt-2 was
        // fetched alongside it but never bound, so it still measures 100*9/16+60 = 56+60 = 116.
        mgr.destroyNativeView(createBoundView());
        assertTrue(mgr.mNativeViews.isEmpty());
        call("measureAdHeight", "100", GDT_1);
        assertNull(returned);
        call("measureAdHeight", "100", "{\"provider\":\"gdt\",\"id\":\"gdt-2\"}");
        assertEquals("\"116\"", returned);
    }

    @Test
    public void otherActionsGoToTheNativeViewManager() throws Exception {
        createBoundView();
        // close is handled by the native view manager and sends no script. Afterwards bind finds
        // no v1 and registers no new view.
        assertEquals("", call("close", "v1"));
        assertTrue(mgr.mNativeViews.isEmpty());
        call("bind", "ad-1", "v1", GDT_1);
        assertTrue(mgr.mNativeViews.isEmpty());
    }
}
