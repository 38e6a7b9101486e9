package com.evtavia.schedule.android.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

import com.evtavia.schedule.android.R;
import device.DeviceStandIns;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        DeviceStandIns.install(app);
    }

    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    private void sms(String number, String body, long date, int read) {
        ContentValues v = new ContentValues();
        v.put("address", number); v.put("body", body); v.put("type", 1); v.put("date", date); v.put("read", read);
        app.getContentResolver().insert(Uri.parse("content://sms"), v);
    }

    @Test
    public void explore() throws Exception {
        for (int i = 0; i < 10; i++) sms("+1555010" + i, "hello " + i, 1000000L * (i + 1), i % 2);
        ContentValues c = new ContentValues();
        c.put("display_name", "Alice"); c.put("data1", "+15550109");
        app.getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, c);
        ActivityController<FlavourMainActivity> ctl = Robolectric.buildActivity(FlavourMainActivity.class).setup();
        FlavourMainActivity a = ctl.get();
        RecyclerView list = a.findViewById(R.id.view_pager).findViewById(R.id.recycler_view);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() >= 10);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        androidx.recyclerview.widget.ListAdapter<?, ?> ad = (androidx.recyclerview.widget.ListAdapter<?, ?>) list.getAdapter();
        for (Object o : ad.getCurrentList()) System.out.println("ITEM " + o.getClass().getSimpleName() + " " + (o instanceof com.evtavia.schedule.android.models.Message ? ((com.evtavia.schedule.android.models.Message) o).getContactName() : ""));
        RecyclerView drawer = a.findViewById(R.id.navigation_view).findViewById(R.id.recycler_view);
        System.out.println("DRAWER " + drawer.getAdapter().getItemCount() + " children " + list.getChildCount());
    }
}
