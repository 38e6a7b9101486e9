/*
 * Checks that AnalyticsImpl.initialize wires an EventBus to its MeasurementService, so that
 * CollectionState events published on the bus switch data collection on and off. It also checks
 * that initialize hands back one shared instance on later calls and that each of its three
 * arguments is required.
 */
package analytics;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import collection.CollectionConfig;
import collection.CollectionState;
import events.EventBus;
import measurement.MeasurementService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsImplTest {

  @Test
  public void collectionEventsReachTheMeasurementService() {
    Context context = RuntimeEnvironment.getApplication();
    EventBus bus = new EventBus();
    Analytics analytics = AnalyticsImpl.initialize(new CollectionConfig(true, false), context, bus);
    MeasurementService service = ((AnalyticsImpl) analytics).measurementService;
    // Before any event arrives, collection is off under this config; the event published next is
    // what turns it on.
    assertFalse(service.isDataCollectionEnabled());

    bus.publish(new CollectionState(true));
    assertTrue(service.isDataCollectionEnabled());

    // one instance: a later call keeps the first one and its bus
    assertSame(analytics, AnalyticsImpl.initialize(new CollectionConfig(false, true), context, new EventBus()));
    bus.publish(new CollectionState(false));
    // The false event on the original bus turns collection off again, so the state follows events
    // in both directions.
    assertFalse(service.isDataCollectionEnabled());
  }

  @Test
  public void missingArgumentsAreRefused() {
    Context context = RuntimeEnvironment.getApplication();
    CollectionConfig config = new CollectionConfig(true, true);
    // Each argument is passed as null in turn while the other two stay valid, so each null check
    // is exercised separately.
    assertThrows(NullPointerException.class, () -> AnalyticsImpl.initialize(null, context, new EventBus()));
    assertThrows(NullPointerException.class, () -> AnalyticsImpl.initialize(config, null, new EventBus()));
    assertThrows(NullPointerException.class, () -> AnalyticsImpl.initialize(config, context, null));
  }
}
