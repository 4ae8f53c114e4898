package io.dcloud.feature.ad.dcloud;

import android.content.Context;

import io.dcloud.feature.ad.AdSplashUtil;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Pulls an app's ad configuration from the ad configuration server. */
public class ADHandler {
    /** The setting (a Java system property) that holds the server's address. */
    public static final String SERVER_PROPERTY = "dcloud.ad.server";

    /**
     * On a thread of its own: on a 200 answer keeps data.uniad as AdSplashUtil's cache and hands the
     * answer to the receiver; on another status calls onError with the status number; when the
     * request fails, onError with the failure's message. The flag is not used by this feature.
     */
    public static void pull(Context context, String appId, boolean flag, IADReceiver receiver) {
        // The request runs off the calling thread because Android refuses network work on the main
        // thread. The receiver is called on this worker thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // An unset property gives the URL "null?appid=…", which throws
                    // MalformedURLException and reaches onError as "net". appId is encoded, so
                    // characters such as & or spaces stay inside the query.
                    URL url = new URL(System.getProperty(SERVER_PROPERTY) + "?appid=" + URLEncoder.encode(appId, "UTF-8"));
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    int status = connection.getResponseCode();
                    if (status != HttpURLConnection.HTTP_OK) {
                        // The body is not read. A missing app gives onError("http", "404").
                        receiver.onError("http", String.valueOf(status));
                        return;
                    }
                    JSONObject answer;
                    try (InputStream in = connection.getInputStream()) {
                        // A body that is not JSON throws JSONException and ends in onError("net",
                        // …).
                        answer = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    }
                    JSONObject data = answer.optJSONObject("data");
                    JSONObject uniad = data == null ? null : data.optJSONObject("uniad");
                    // An answer without data.uniad leaves the earlier cache in place, yet still
                    // goes to the receiver.
                    if (uniad != null) {
                        AdSplashUtil.saveUniad(uniad);
                    }
                    // The cache is saved first, so the receiver can already read it through
                    // AdSplashUtil.
                    receiver.onReceiver(answer);
                } catch (Exception e) {
                    // A failure without a message reaches onError as the text "null".
                    receiver.onError("net", String.valueOf(e.getMessage()));
                }
            }
        }).start();
    }
}
