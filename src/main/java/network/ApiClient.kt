/*
 * Sends HTTP requests through android-async-http. get passes a full URL and query parameters
 * straight through. post builds the URL from ApiConfig's base plus a relative path, adds the
 * package name to the JSON body under "app", and sends it as UTF-8 JSON with a 30-second timeout.
 * Each call creates its own AsyncHttpClient, and results come back only through the given response
 * handler.
 */
package network

import android.content.Context
import android.net.ConnectivityManager
import android.util.Log
import app.AdsApplication
import com.loopj.android.http.AsyncHttpClient
import com.loopj.android.http.AsyncHttpResponseHandler
import com.loopj.android.http.RequestParams
import cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory
import cz.msebera.android.httpclient.entity.ByteArrayEntity
import org.json.JSONException
import org.json.JSONObject
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset

object ApiClient {
    
    @JvmStatic
    fun get(url: String, requestParams: RequestParams, responseHandler: AsyncHttpResponseHandler) {
        val client = AsyncHttpClient()
        client.get(url, requestParams, responseHandler)
    }
    
    @JvmStatic
    fun isNetworkAvailable(): Boolean {
        try {
            val connectivityManager =
                AdsApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // A non-null activeNetworkInfo means a network is active, not that it reaches the
            // internet. Any exception, such as a missing permission, yields false.
            return connectivityManager.activeNetworkInfo != null
        } catch (e: Throwable) {
            Log.e("ApiClient", "error in isNetworkAvailable")
            return false
        }
    }

    @JvmStatic
    fun post(relativeUrl: String, data: JSONObject, responseHandler: AsyncHttpResponseHandler) {
        val context = AdsApplication.getInstance()

        val finalUrl = ApiConfig.getBaseUrl() + relativeUrl
        try {
            // This changes the caller's JSONObject in place and overwrites any existing "app" key.
            // If the put fails, the request is still sent without it.
            data.put("app", context.packageName)
        } catch (e: JSONException) {
            Log.e("ApiClient", "error in add token")
        }

        val client = AsyncHttpClient()
        // Certificates and host names are checked against the default trust material either way
        if (ApiConfig.useDefaultSslSocketFactory()) {
            try {
                client.setSSLSocketFactory(SSLSocketFactory.getSocketFactory())
            } catch (e: Exception) {
                Log.e("ApiClient", e.message ?: "")
            }
        }
        // The timeout is in milliseconds: 30000 ms is 30 seconds.
        client.setTimeout(30000)
        try {
            // The body is the JSON text as UTF-8 bytes. If the request is never sent, the handler
            // gets no callback.
            val entity = ByteArrayEntity(data.toString().toByteArray(Charset.forName("UTF-8")))
            client.post(context, finalUrl, entity, "application/json", responseHandler)
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }
    }
    
}
