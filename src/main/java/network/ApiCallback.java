/*
 * Turns the HTTP client's raw success bytes into typed fields. Subclasses implement only
 * onResponse, and failures need no override because onFailure here does nothing.
 */
package network;

import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the server's {status, message, data} answer and hands it to onResponse; a failed request
 * or an unreadable answer skips onResponse. The client calls onFinish after either.
 */
public abstract class ApiCallback extends AsyncHttpResponseHandler {

  public abstract void onResponse(String status, String message, JSONObject data);

  @Override
  public void onSuccess(int statusCode, Header[] headers, byte[] body) {
    JSONObject answer;
    try {
      // A null body is read as no bytes. That is not valid JSON, so it ends in the catch like any
      // other unreadable answer.
      answer = new JSONObject(new String(body == null ? new byte[0] : body, StandardCharsets.UTF_8));
    } catch (JSONException e) {
      return;
    }
    JSONObject data = answer.optJSONObject("data");
    // optString gives an empty string for a missing key, and missing or non-object data becomes an
    // empty JSONObject, so onResponse never receives null.
    onResponse(answer.optString("status"), answer.optString("message"),
        data == null ? new JSONObject() : data);
  }

  @Override
  public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {}
}
