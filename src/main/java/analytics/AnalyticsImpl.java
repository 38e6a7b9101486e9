/*
 * Creates one process-wide Analytics object backed by a measurement service, built lazily under
 * double-checked locking on the class. When the collection config is enabled, it also subscribes
 * to collection-state events and forwards each event's enabled flag to that service. It also
 * records the config's default-enabled value in the bundle handed to the service at creation.
 * Calls after the first only check their arguments and return the existing object.
 */
package analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import collection.CollectionConfig;
import collection.CollectionState;

import events.EventBus;

import measurement.MeasurementService;

import common.Preconditions;

/** Analytics implementation which delegates to the measurement service. */
public class AnalyticsImpl implements Analytics {
    final MeasurementService measurementService;
    final Map listeners;

    /**
     * Volatile so that a thread reading a non-null instance outside the lock sees a fully
     * constructed object.
     */
    private static volatile Analytics instance;

    AnalyticsImpl(MeasurementService measurementService) {
        Preconditions.checkNotNull(measurementService);
        this.measurementService = measurementService;
        listeners = new ConcurrentHashMap();
    }

    public static Analytics initialize(
            CollectionConfig collectionConfig, Context context, EventBus eventBus) {
        Preconditions.checkNotNull(collectionConfig);
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(eventBus);
        // The application context is checked as well, so a context without one is rejected before
        // any state changes.
        Preconditions.checkNotNull(context.getApplicationContext());
        // The outer check keeps calls after the first off the lock, and the inner check stops two
        // racing first callers from each building a service.
        if (instance == null) {
            synchronized (AnalyticsImpl.class) {
                if (instance == null) {
                    // Sized for the single flag it may hold; when the config is disabled it goes
                    // to the service empty.
                    Bundle bundle = new Bundle(1);
                    if (collectionConfig.isEnabled()) {
                        // Keep the measurement service in sync with data collection changes.
                        eventBus.subscribe(
                                CollectionState.class,
                                Runnable::run,
                                event -> {
                                    boolean enabled = event.get().enabled;
                                    // Handlers running on other threads block here until the
                                    // creating thread has assigned instance and released the class
                                    // lock, so they see the service it built.
                                    synchronized (AnalyticsImpl.class) {
                                        ((AnalyticsImpl) Preconditions.checkNotNull(instance))
                                                .measurementService.setDataCollectionEnabled(
                                                        enabled);
                                    }
                                });
                        bundle.putBoolean(
                                "dataCollectionDefaultEnabled", collectionConfig.isDefaultEnabled());
                    }
                    // Set only once; later calls ignore their config, context and event bus apart
                    // from the null checks.
                    instance =
                            new AnalyticsImpl(
                                    MeasurementService.getInstance(context, null, null, null, bundle));
                }
            }
        }
        return instance;
    }
}
