package measurement;

import java.util.function.Consumer;

/** Measurement data collection on or off; the measurement client does the collecting. */
public class MeasurementService {
  private final Consumer<Boolean> client;
  private volatile boolean dataCollectionEnabled;

  public MeasurementService(boolean dataCollectionEnabled, Consumer<Boolean> client) {
    this.dataCollectionEnabled = dataCollectionEnabled;
    this.client = client;
  }

  public void setDataCollectionEnabled(boolean enabled) {
    dataCollectionEnabled = enabled;
    client.accept(enabled);
  }

  public boolean isDataCollectionEnabled() {
    return dataCollectionEnabled;
  }
}
