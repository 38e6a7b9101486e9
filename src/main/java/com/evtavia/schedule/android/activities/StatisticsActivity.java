/*
 * Lists conversations ranked by message count. onCreate sets up the list and starts an
 * asynchronous thread load; onThreadsLoaded merges the rows of each thread, sorts them by count,
 * sums a total, attaches contact details and hands the result to the adapter. The adapter's
 * refresh callback then runs updateMenuAndScroll, which adds a total-count menu item and, when a
 * "phone_number" extra was given, scrolls to and highlights that number's row. Tapping a row opens
 * SmsActivity for its number.
 */
package com.evtavia.schedule.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evtavia.schedule.android.R;
import com.evtavia.schedule.android.models.Contact;
import com.evtavia.schedule.android.models.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import listeners.AttachmentItemListener;
import listeners.ListUpdateListener;
import app.messaging.sms.ViewUtils;
import app.camera.ContactLookup;
import app.camera.SmsProvider;
import app.ui.lists.StatisticsAdapter;
import androidx.collection.LongSparseArray;

public class StatisticsActivity extends androidx.appcompat.app.AppCompatActivity {

    private RecyclerView recyclerView;

    private StatisticsAdapter adapter;

    /**
     * Sum of the merged part counts across all listed threads, shown in the menu.
     */
    private int totalCount;
    /**
     * Null until onCreateOptionsMenu runs; updateMenuAndScroll checks it because loading can
     * finish first.
     */
    private Menu menu;

    /**
     * Optional number from the launch intent, marking the row to scroll to and highlight; null
     * skips that step.
     */
    private String phoneNumber;

    private AttachmentItemListener itemClickListener = new AttachmentItemListener() {
        @Override
        public void onItemClick(int pos) {
            Message message = adapter.getItems().get(pos);

            // CLEAR_TOP reuses an existing SmsActivity in the task, clearing the activities above
            // it, instead of stacking a new one.
            Intent intent = new Intent(StatisticsActivity.this, SmsActivity.class);
            intent.putExtra("phone_number", message.getPhoneNumber());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }

        @Override
        public void onItemLongClick(int pos) {

        }
    };

    private void highlightItem(int index) {
        // Returns null when the row is not laid out yet, in which case no ripple is shown.
        RecyclerView.ViewHolder vh = recyclerView.findViewHolderForAdapterPosition(index);
        if (vh != null) {
            View innerView = vh.itemView.findViewById(R.id.selectable_bg);
            ViewUtils.pressRipple(innerView);
        }
    }

    private void updateMenuAndScroll() {
        if (menu != null) {
            menu.add(getString(R.string.total_count, totalCount))
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        // The menu item is added first, so the total appears even when no row is to be
        // highlighted.
        if (phoneNumber == null) {
            return;
        }

        for (Message item : adapter.getItems()) {
            if (item.getPhoneNumber().equals(phoneNumber)) {
                int index = adapter.getItems().indexOf(item);
                if (index >= 0) {
                    // Scrolls so the row lands about two positions below the top; for index 5 it
                    // scrolls to 3, and for index 1 it clamps to 0. The highlight waits 350 ms for
                    // the scroll to settle.
                    recyclerView.scrollToPosition(Math.max(index - 2, 0));

                    // after scrolling is done, highlight
                    new android.os.Handler().postDelayed(() ->
                            highlightItem(index)
                    , 350);
                }
                // Only the first row with a matching number is highlighted.
                break;
            }
        }
    }

    private SmsProvider.MessagesCallback threadListCallback = this::onThreadsLoaded;

    /**
     * Orders by count, largest first: for counts a=3 and b=7 it returns 4, so b sorts ahead of a.
     */
    private static int compareByCount(Message a, Message b) {
        return b.getPartCount() - a.getPartCount();
    }

    /**
     * Rows are deduplicated by thread ID. The first occurrence is kept and each later one calls
     * incrementPartCount on the kept entry. numbers therefore holds one entry per kept thread.
     */
    private void onThreadsLoaded(List<Message> threadList) {
        List<Message> updatedItems = new ArrayList<>();
        LongSparseArray<Message> map = new LongSparseArray<>();
        List<String> numbers = new ArrayList<>();

        for (Message thread : threadList) {
            if (map.containsKey(thread.getThreadId())) {
                Message savedThread = map.get(thread.getThreadId());
                if (savedThread != null) {
                    savedThread.incrementPartCount();
                }
            } else {
                map.put(thread.getThreadId(), thread);
                updatedItems.add(thread);
                numbers.add(thread.getPhoneNumber());
            }
        }

        // sort items by message count
        Collections.sort(updatedItems, StatisticsActivity::compareByCount);

        // Summed after merging, so for merged counts 7 and 3 the total is 10.
        totalCount = 0;
        for (Message item : updatedItems) {
            totalCount += item.getPartCount();
        }

        // attach contact details
        HashMap<String, Contact> contactMap = ContactLookup.loadContacts(numbers);
        for (Message item : updatedItems) {
            if (contactMap.containsKey(item.getPhoneNumber())) {
                item.setContact(contactMap.get(item.getPhoneNumber()));
            }
        }

        // The adapter holds refreshCallback, which reads the totalCount computed above.
        adapter.setItems(updatedItems);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_statistics);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // refreshCallback is a field initializer, so it is already non-null when the adapter is
        // built here.
        adapter = new StatisticsAdapter(refreshCallback, itemClickListener);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);

        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);

        phoneNumber = getIntent().getStringExtra("phone_number");

        // Results arrive through threadListCallback and go to onThreadsLoaded.
        SmsProvider.loadSmsThreads(this, threadListCallback, false);
    }

    /**
     * Lets the adapter notify this activity after its items change, which adds the count item and
     * scrolls.
     */
    private ListUpdateListener refreshCallback = this::updateMenuAndScroll;

    @Override
    public boolean onCreateOptionsMenu(Menu menu_) {
        menu = menu_;
        // The threads may have loaded before the menu existed.
        if (!adapter.getItems().isEmpty()) {
            menu.add(getString(R.string.total_count, totalCount)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return super.onCreateOptionsMenu(menu_);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The home button behaves like back and closes this screen.
        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
