/*
 * Static request helpers for GIPHY's GIF endpoints, sharing one asynchronous client. The responses
 * go to the handler the caller passes in.
 */
package app.messaging.sms;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * GIPHY's trending and search endpoints, a page of PAGE_SIZE GIFs at a time. The base URL and the
 * API key are settings (system properties "giphy.base_url", "giphy.api_key").
 */
public class GiphyApi {
    public static final int PAGE_SIZE = 24;
    private static final AsyncHttpClient client = new AsyncHttpClient();

    public static String getBaseUrl() {
        // The default applies only when the property is unset. Paths are appended directly, so the
        // base needs its trailing "/".
        return System.getProperty("giphy.base_url", "https://api.giphy.com/v1/gifs/");
    }

    public static void fetchTrendingGifs(int page, AsyncHttpResponseHandler handler) {
        client.get(getBaseUrl() + "trending", params(page), handler);
    }

    public static void searchGifs(int page, String query, AsyncHttpResponseHandler handler) {
        RequestParams params = params(page);
        params.put("q", query);
        client.get(getBaseUrl() + "search", params, handler);
    }

    private static RequestParams params(int page) {
        RequestParams params = new RequestParams();
        params.put("api_key", System.getProperty("giphy.api_key", ""));
        params.put("limit", PAGE_SIZE);
        // Pages count from 0: page 2 asks for offset 48 with limit 24.
        params.put("offset", page * PAGE_SIZE);
        return params;
    }
}
