/*
 * Robolectric tests of AdsSdk's static initialisation: a real application enables it and fixes the
 * reported version string, while a context whose application context is null is refused with a
 * NullPointerException carrying a set message.
 */
package ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdsSdkTest {

  @Test
  public void initEnablesTheSdk() {
    AdsSdk.init(RuntimeEnvironment.getApplication());
    assertTrue(AdsSdk.isEnabled());
    assertEquals("1.3.16-Mopub", AdsSdk.getVersion());
  }

  @Test
  public void contextWithoutApplicationContextIsRefused() {
    // The wrapper passes every other call through to the real application and only returns null
    // from getApplicationContext, so this one check is exercised on its own.
    Context noApp = new ContextWrapper(RuntimeEnvironment.getApplication()) {
      @Override
      public Context getApplicationContext() {
        return null;
      }
    };
    NullPointerException e = assertThrows(NullPointerException.class, () -> AdsSdk.init(noApp));
    assertEquals("Application Context cannot be null", e.getMessage());
  }
}
