/*
 * Checks that ViewModelInitializers.build() yields a factory that creates each registered view
 * model from its creation extras. It also checks that a ViewModelProvider over that factory keeps
 * one instance per class, and that asking for a class never registered throws
 * IllegalArgumentException.
 */
package viewmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.viewmodel.CreationExtras;
import androidx.lifecycle.viewmodel.MutableCreationExtras;
import kotlin.jvm.JvmClassMappingKt;
import org.junit.Test;

public class ViewModelInitializersTest {
  /**
   * An anonymous key has only identity equality, so this one instance must be used both to set the
   * value and to read it back.
   */
  static final CreationExtras.Key<String> NAME = new CreationExtras.Key<String>() {};

  public static class Named extends ViewModel {
    final String name;

    Named(String name) {
      this.name = name;
    }
  }

  public static class Counter extends ViewModel {}

  public static class Unknown extends ViewModel {}

  @Test
  public void factoryBuildsEachRegisteredViewModel() {
    ViewModelInitializers initializers = new ViewModelInitializers();
    initializers.addInitializer(JvmClassMappingKt.getKotlinClass(Named.class), extras -> new Named(extras.get(NAME)));
    initializers.addInitializer(JvmClassMappingKt.getKotlinClass(Counter.class), extras -> new Counter());
    ViewModelProvider.Factory factory = initializers.build();

    MutableCreationExtras extras = new MutableCreationExtras();
    extras.set(NAME, "inbox");
    assertEquals("inbox", factory.create(Named.class, extras).name);
    ViewModelProvider provider = new ViewModelProvider(new ViewModelStore(), factory);
    // The second get returns the instance the ViewModelStore kept from the first.
    assertSame(provider.get(Counter.class), provider.get(Counter.class));

    assertThrows(IllegalArgumentException.class, () -> factory.create(Unknown.class, extras));
  }
}
