/*
 * Type-keyed publish/subscribe. subscribe files a handler and its executor under a class. publish
 * looks up the payload's exact runtime class and schedules each matching handler on that handler's
 * own executor, passing a Supplier that returns the payload.
 */
package events;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** Delivers each published payload to the handlers subscribed to its class, on their executors. */
public class EventBus {
  /**
   * The concurrent map and copy-on-write lists let subscribe and publish run on different threads.
   * publish iterates a snapshot, so a handler added during that loop misses the event.
   */
  private final Map<Class<?>, List<Subscription<?>>> subscriptions = new ConcurrentHashMap<>();

  private static final class Subscription<T> {
    final Executor executor;
    final Consumer<Supplier<T>> handler;

    Subscription(Executor executor, Consumer<Supplier<T>> handler) {
      this.executor = executor;
      this.handler = handler;
    }
  }

  public <T> void subscribe(Class<T> type, Executor executor, Consumer<Supplier<T>> handler) {
    subscriptions.computeIfAbsent(type, k -> new CopyOnWriteArrayList<>())
        .add(new Subscription<>(executor, handler));
  }

  @SuppressWarnings("unchecked")
  public <T> void publish(T payload) {
    // The lookup uses the exact class, so a subscriber to a supertype or interface receives
    // nothing. A null payload throws NullPointerException here.
    List<Subscription<?>> list = subscriptions.get(payload.getClass());
    if (list == null) {
      return;
    }
    for (Subscription<?> s : list) {
      Subscription<T> subscription = (Subscription<T>) s;
      // Each handler runs whenever its executor runs it, so the order across different executors
      // is not fixed.
      subscription.executor.execute(() -> subscription.handler.accept(() -> payload));
    }
  }
}
