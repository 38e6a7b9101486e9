/*
 * Wraps the measurement SDK's on/off switch. The factory builds the SDK client and works out the
 * starting state from the params. setDataCollectionEnabled records the state and forwards it to
 * the client, and isDataCollectionEnabled reports the recorded value.
 */
package measurement;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.measurement.api.AppMeasurementSdk;

import java.util.function.Consumer;

/** Measurement data collection on or off; the measurement client does the collecting. */
public class MeasurementService {
  private final Consumer<Boolean> client;
  /**
   * volatile, so a change made on one thread is seen by isDataCollectionEnabled on another thread.
   */
  private volatile boolean dataCollectionEnabled;

  public MeasurementService(boolean dataCollectionEnabled, Consumer<Boolean> client) {
    this.dataCollectionEnabled = dataCollectionEnabled;
    this.client = client;
  }

  /**
   * The service over the measurement SDK's client: the params' "dataCollectionDefaultEnabled" and
   * each later switch set its collection.
   */
  public static MeasurementService getInstance(
      Context context, String origin, String appId, String appIdOrigin, Bundle params) {
    AppMeasurementSdk sdk = AppMeasurementSdk.getInstance(context, origin, appId, appIdOrigin, params);
    // Missing params or a missing key count as enabled. For example, a bundle holding false gives
    // false.
    boolean enabled = params == null || params.getBoolean("dataCollectionDefaultEnabled", true);
    // The SDK is told only when the key is present. With the key absent, this object reports true
    // and the SDK is left with its own setting.
    if (params != null && params.containsKey("dataCollectionDefaultEnabled")) {
      sdk.setMeasurementEnabled(enabled);
    }
    return new MeasurementService(enabled, sdk::setMeasurementEnabled);
  }

  public void setDataCollectionEnabled(boolean enabled) {
    dataCollectionEnabled = enabled;
    client.accept(enabled);
  }

  public boolean isDataCollectionEnabled() {
    return dataCollectionEnabled;
  }
}
