/*
 * Lists messages waiting in the schedule and, on a tap, offers to send one immediately or delete
 * it. Both actions remove the entry from preference storage and reload the list through
 * refreshList. Sending copies the entry into a Message and hands it to a worker thread, which
 * registers a not-exported receiver for the sent broadcast and calls SmsProvider. Attachments are
 * previewed as images inside the dialog, and a banner ad is loaded when the screen is created.
 */
package com.evtavia.schedule.android.activities;

import android.content.DialogInterface;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.AdsApplication;

import com.bumptech.glide.Glide;
import com.evtavia.schedule.android.R;
import com.evtavia.schedule.android.models.Attachment;
import com.evtavia.schedule.android.models.Message;
import com.evtavia.schedule.android.models.ScheduledSms;
import com.evtavia.schedule.android.models.SmsSender;
import com.evtavia.schedule.android.receivers.MmsSentReceiver;
import com.evtavia.schedule.android.receivers.SmsSentReceiver;

import helpers.SentStatusReceiver;

import java.util.List;

import app.ui.lists.ScheduledSmsAdapter;

import app.camera.SmsProvider;

public class ScheduledSmsActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private ScheduledSmsAdapter adapter;
    private TextView emptyText;

    /**
     * The entry is removed from storage before the send is queued, so the list drops it whatever
     * the send result.
     */
    private void onSendNowConfirmed(ScheduledSms message, DialogInterface dialog, int id) {
        message.removeFromPreferences();
        queueSms(message);
        refreshList();

        dialog.dismiss();
    }

    private void onDeleteConfirmed(ScheduledSms msg, DialogInterface dialog, int id) {
        msg.removeFromPreferences();
        refreshList();

        dialog.dismiss();
    }

    /**
     * The positive button sends now and the negative button deletes; the dialog's own text is the
     * contact name and the message body.
     */
    private void showSmsOptions(ScheduledSms message) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ScheduledSmsActivity.this)
                .setTitle(message.getContact().getDisplayName()).setMessage(message.getBody())
                .setPositiveButton(R.string.send_now, (dialog, id) -> onSendNowConfirmed(message, dialog, id))
                .setNegativeButton(R.string.delete, (dialog, id) -> onDeleteConfirmed(message, dialog, id));

        if (!message.getAttachments().isEmpty()) {
            View dialogView = LayoutInflater.from(this).inflate(R.layout.message_attachment, null);
            LinearLayout imageHolder = dialogView.findViewById(R.id.images_wrap);

            // One LayoutParams object, with the fixed attachment height and a wrapping width, is
            // shared by every preview image.
            final int height = getResources().getDimensionPixelSize(R.dimen.attachment_height);
            final ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, height);
            final int itemSpace = getResources().getDimensionPixelSize(R.dimen.margin_smaller);

            for (Attachment attachment : message.getAttachments()) {
                ImageView imageView = new ImageView(this);
                imageView.setLayoutParams(params);
                // Right padding spaces the images apart inside the holder.
                imageView.setPadding(0, 0, itemSpace, 0);
                Glide.with(this).load(attachment.getUri()).into(imageView);

                imageHolder.addView(imageView);
            }

            dialogBuilder.setView(dialogView);
        }

        dialogBuilder.show();
    }

    /**
     * Runs on the worker thread started by queueSms. Any attachment makes it an MMS, which listens
     * for a different sent action than plain SMS; the receiver is registered before sending so
     * that the sent broadcast can reach it.
     */
    private void sendMessage(Message message) {
        SentStatusReceiver messageSentReceiver;
        IntentFilter filter;
        if (message.getAttachments().size() > 0) {
            messageSentReceiver = new MmsSentReceiver(null);
            filter = new IntentFilter("com.klinker.android.messaging.MMS_SENT");
        } else {
            messageSentReceiver = new SmsSentReceiver(null);
            filter = new IntentFilter("sms_mms_sent");
        }
        ContextCompat.registerReceiver(this, messageSentReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // Send failures are only printed; the scheduled entry was already removed by the caller.
        try {
            SmsProvider.sendMessage(this, SmsSender.getInstance(this), message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the outgoing Message from the number, body and attachments of the scheduled entry and
     * sends it off the main thread.
     */
    private void queueSms(ScheduledSms scheduledSms) {
        final Message message = new Message();
        message.setPhoneNumber(scheduledSms.getPhoneNumber());
        message.setBody(scheduledSms.getBody());
        message.setAttachments(scheduledSms.getAttachments());
        new Thread(() -> sendMessage(message)).start();
    }

    /**
     * Only the empty case changes visibility: when the last entry goes, the list is hidden and the
     * empty text is shown.
     */
    private void refreshList() {
        List<ScheduledSms> scheduledSmsList = ScheduledSms.getAll();
        if (scheduledSmsList.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
        }

        adapter.setItems(scheduledSmsList);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scheduled_sms);

        List<ScheduledSms> scheduledSmsList = ScheduledSms.getAll();

        adapter = new ScheduledSmsAdapter(item -> showSmsOptions(item));

        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        emptyText = findViewById(R.id.empty_text);
        // Starts by assuming the empty text; a non-empty list switches the shown view to the
        // RecyclerView and fills the adapter, and only the chosen view is made visible.
        View visibleView = emptyText;
        if (!scheduledSmsList.isEmpty()) {
            visibleView = recyclerView;
            adapter.setItems(scheduledSmsList);
        }

        visibleView.setVisibility(View.VISIBLE);

        AdsApplication adsApplication = AdsApplication.getInstance();
        adsApplication.loadBannerAd(findViewById(R.id.ad_view_container), getWindowManager().getDefaultDisplay());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home (up) button behaves like back and consumes the event.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
