/*
 * Lists stored invalid PIN attempts in a two-column grid and lets the user open one or select
 * several for deletion. A long press enters the adapter's selection mode and adds a delete action
 * with item id 0 to the options menu. While that mode lasts, taps update the selected count, and
 * back or delete leave the mode again. Outside selection mode a tap opens
 * PinAttemptsDetailActivity at that position.
 */
package com.evtavia.schedule.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evtavia.schedule.android.R;
import com.evtavia.schedule.android.models.PinAttempt;

import listeners.AttachmentItemListener;
import app.ui.lists.PinAttemptAdapter;
import app.messaging.sms.GridSpacingDecoration;

public class PinAttemptsActivity extends AppCompatActivity {

    private ActionBar actionBar;
    private PinAttemptAdapter adapter;
    /**
     * Relies on the menu field, which is only set once onCreateOptionsMenu has run.
     */
    private AttachmentItemListener itemListener = new AttachmentItemListener() {
        @Override
        public void onItemClick(int position) {
            if (adapter.isSelectionMode()) {
                actionBar.setTitle(getString(R.string.selected_items, adapter.getSelectedItems().size()));
                // The delete action is hidden while nothing is selected, e.g. after deselecting
                // the last item.
                menu.getItem(0).setVisible(adapter.getSelectedItems().size() > 0);
            } else {
                Intent intent = new Intent(PinAttemptsActivity.this, PinAttemptsDetailActivity.class);
                // The detail screen reloads PinAttempt.loadAll() and indexes it with this
                // position, so both lists must be in the same order.
                intent.putExtra("id", position);
                startActivity(intent);
            }
        }

        @Override
        public void onItemLongClick(int position) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setTitle(getString(R.string.selected_items, 1));
            menu.add(Menu.NONE, 0, 0, R.string.delete);
            menu.getItem(0).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
    };
    private Menu menu;

    /**
     * Undoes the UI changes made by onItemLongClick: the up button, the title and the delete item
     * with id 0.
     */
    private void resetSelectionMode() {
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.invalid_pin_attempts);
        menu.removeItem(0);
        adapter.clearSelection();
    }

    @Override
    public void onBackPressed() {
        if (adapter.isSelectionMode()) {
            resetSelectionMode();
            adapter.clearSelection();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin_attempts);

        actionBar = getSupportActionBar();
        adapter = new PinAttemptAdapter(this, PinAttempt.loadAll(), itemListener);
        GridLayoutManager layoutManager = new GridLayoutManager(this, 2);

        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new GridSpacingDecoration(getResources().getDimensionPixelSize(R.dimen.margin_tiny)));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Id 0 is the delete action added on long press; the selected attempts are removed before
        // the selection UI is reset.
        if (item.getItemId() == 0) {
            adapter.deleteSelected();
            resetSelectionMode();
        }

        return super.onOptionsItemSelected(item);
    }

}
