/*
 * Shows one SMS conversation with a contact and lets the user send, schedule, copy or delete its
 * messages. onCreate resolves the contact from the launching intent, loads its messages into a
 * reversed RecyclerView through SmsProvider, and wires up the text input, the send button and a
 * floating menu with three buttons for scheduling, GIFs and attachments. An immediate send goes
 * sendOrSchedule, sendSms, addAndSend, which puts the message at row 0 and hands it to a
 * background thread that registers a sent receiver and then sends. Scheduling goes through the
 * date and time pickers, a chain of permission checks and finally scheduleMessage. The static
 * currentPhoneNumber is set in onResume and cleared in onStop, and it decides which incoming
 * broadcasts smsReceiver shows.
 */
package com.evtavia.schedule.android.activities;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.DatePickerDialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.provider.Telephony;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.jaredrummler.android.colorpicker.ColorPickerDialog;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.BasePermissionListener;
import com.karumi.dexter.listener.single.PermissionListener;
import com.evtavia.schedule.android.R;
import com.evtavia.schedule.android.helpers.SpeedyLinearLayoutManager;
import com.evtavia.schedule.android.models.Attachment;
import com.evtavia.schedule.android.models.Contact;
import com.evtavia.schedule.android.models.Message;
import com.evtavia.schedule.android.models.ScheduledSms;
import com.evtavia.schedule.android.models.SmsSender;
import com.evtavia.schedule.android.receivers.AlarmReceiver;
import com.evtavia.schedule.android.receivers.MmsSentReceiver;
import com.evtavia.schedule.android.receivers.SmsSentReceiver;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.ui.lists.AttachmentAdapter;
import app.ui.lists.MessageAdapter;

import app.AdsApplication;

import listeners.AttachmentItemListener;
import callbacks.CameraCallback;
import listeners.ListUpdateListener;

import app.camera.ContactLookup;
import app.camera.FileUtils;
import app.camera.NotificationHelper;
import app.camera.SmsProvider;

import app.screens.AttachmentPickerFragment;

import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;

import com.klinker.android.send_message.ApnUtils;

import app.messaging.sms.CameraLayoutLegacy;
import app.messaging.sms.CameraPreview;
import app.messaging.sms.PermissionDialogs;
import app.messaging.sms.Prefs;
import app.messaging.sms.ViewAnimations;
import app.messaging.sms.ViewUtils;

public class SmsActivity extends AppCompatActivity implements
        ColorPickerDialogListener {

    /**
     * Staging list for the next outgoing message. sendSms and scheduleMessage copy the adapter's
     * attachments into it, addAndSend and scheduleMessage empty it once they have used it, and
     * openPicker clears it before a new pick.
     */
    private final List<Attachment> attachments = new ArrayList<>();
    /**
     * Static, so it is shared by every instance of this screen. It holds the open conversation's
     * number from onResume until onStop and is null otherwise, which makes smsReceiver ignore
     * every broadcast; cancelNotification also derives the notification id from it.
     */
    public static String currentPhoneNumber;

    private EditText messageInput;
    private ImageView sendButton;

    /**
     * Given to the attachment adapter. A click on an attachment sets the send button to full
     * opacity while any attachment remains and to 0.3 otherwise, then recomputes the size label.
     */
    private final AttachmentItemListener attachmentItemListener = new AttachmentItemListener() {
        @Override
        public void onItemClick(int position) {
            sendButton.setAlpha(attachmentAdapter.getItemCount() > 0 ? 1f : 0.3f);
            updateAttachmentSize();
        }

        @Override
        public void onItemRemoved(int position) {
        }
    };
    private FloatingActionButton showFabsButton;
    private TextView filesSizeText;

    private AttachmentAdapter attachmentAdapter;
    private LinearLayout attachmentContainer;
    /**
     * Mode passed to AttachmentPickerFragment: openPicker sets 2 for GIFs only and 1 for any
     * attachment, before the storage permission check opens the picker.
     */
    private int pickerType;
    private Contact contact;

    /**
     * True while the more-options panel is slid down. onOptionsItemSelected toggles it,
     * onCreateOptionsMenu reads it to choose the arrow icon, and onPause saves it.
     */
    private boolean moreOptionsVisible;
    private ConstraintLayout moreOptionsLayout;
    /**
     * Flipped by toggleFabs. openPicker and showScheduleDatePicker call performClick on the toggle
     * button, so the menu that was open when their button was tapped closes again.
     */
    private boolean fabsVisible;
    private CameraCallback cameraCallback;
    private View mask;
    /**
     * Target time of a scheduled message. showDatePicker resets it to now plus ten minutes,
     * onDateSet then onTimeSet overwrite the date and the time, and sendOrSchedule and
     * scheduleMessage read it.
     */
    private Calendar scheduledCalendar;
    /**
     * Its visibility is the mode switch for the send button: GONE sends at once, VISIBLE schedules
     * for scheduledCalendar.
     */
    private View scheduledContainer;
    private TextView scheduledDateText;

    /**
     * Comes from the intent and is 0 when the extra is absent; used to mark the thread as read and
     * set on each outgoing message.
     */
    private long threadId;

    /**
     * sharedText and streamUri are non-null only when another app shared content into this screen;
     * onBackPressed relies on that to open the main screen instead of simply going back.
     */
    private String sharedText;
    private Uri streamUri;

    /**
     * Read once in onCreate. It gates sending and decides whether the context menu offers delete.
     */
    private boolean canSendSms;
    private RecyclerView recyclerView;
    private MessageAdapter messageAdapter;
    private Message selectedMessage;
    private int selectedPosition;
    /**
     * Counters shown in the more-options panel; updateStatistics increments them.
     */
    private int sentCount;
    private int receivedCount;
    private Menu menu;
    private LinearLayout adViewContainer;

    private ColorPickerDialog.Builder colorPicker;

    /**
     * Handed to MessageAdapter, which calls it to refresh the counters, reveal the list and hide
     * the progress bar.
     */
    private final ListUpdateListener statisticsUpdater = () -> updateStatistics();

    private ActionBar actionBar;

    /**
     * Listens for the local "sms_received" broadcast while the screen is started. It builds an
     * inbox message from the extras and inserts it at row 0, which the reversed layout shows at
     * the bottom. Example: a broadcast for "123" while currentPhoneNumber is "456" returns without
     * touching the list.
     */
    private final BroadcastReceiver smsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String phoneNumber = intent.getStringExtra("phone_number");
            if (TextUtils.isEmpty(phoneNumber) || !phoneNumber.equals(currentPhoneNumber)) {
                return;
            }
            Message message = new Message();
            // A missing id extra gives 0.
            message.setItemId(intent.getLongExtra("id", 0));
            message.setBody(intent.getStringExtra("sms_body"));
            // The date is the time of receipt on this screen, not a time taken from the broadcast.
            message.setDate(System.currentTimeMillis());
            message.setType(Telephony.Sms.MESSAGE_TYPE_INBOX);
            message.setMms(intent.getBooleanExtra("is_mms", false));
            // onCreate returns early when no contact can be resolved, leaving the adapter and list
            // null, while onStart still registers this receiver.
            if (messageAdapter == null || recyclerView == null) {
                return;
            }
            if (message.isMms()) {
                // MMS details are read from the content resolver before insertion, so the new row
                // already has its parts.
                SmsProvider.fillMmsDetail(getContentResolver(), message);
            }
            messageAdapter.getMessages().add(0, message);
            // The insertion also fires the adapter observer registered in onCreate, which scrolls
            // to row 0.
            messageAdapter.notifyItemInserted(0);

        }
    };

    /**
     * Checks run in order: an empty address stops at once; the adapter's attachments are staged
     * next, so a message with only attachments and no text still passes the emptiness check;
     * without default SMS app rights a dialog is shown instead of sending.
     */
    private void sendSms(long threadId, String address, String text) {
        if (TextUtils.isEmpty(address)) {
            return;
        }
        if (attachmentAdapter != null
                && attachmentAdapter.getItemCount() > 0) {
            attachments.addAll(attachmentAdapter.getAttachments());
        }
        if (attachments.isEmpty() && TextUtils.isEmpty(text)) {
            return;
        }
        if (!canSendSms) {
            // Sending requires this app to be the default SMS app
            new AlertDialog.Builder(this)
                    .setTitle(R.string.default_sms)
                    .setMessage(R.string.default_sms_required_for_send)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> dismissDialog(dialog, which))

                    .show();
            return;
        }
        final SmsSender sender = SmsSender.getInstance(this);
        // On API 21 and later, or when the sender already has an address, the message is sent
        // directly. Otherwise the default APNs are set up first and the send goes through
        // sendSmsWithSender.
        if (!TextUtils.isEmpty(sender.getSenderAddress())
                || Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            addAndSend(sender, threadId, address, text);
        } else {
            // The callback runs once the default APNs are in place and fetches its sender with
            // getInstance(this, true) before continuing through addAndSend.
            ApnUtils.initDefaultApns(this, () ->
                    sendSmsWithSender(threadId, address, text));
        }
    }

    /**
     * On API 33 and later, scheduleMessage runs only when Dexter reports POST_NOTIFICATIONS
     * granted. A rationale opens showPermissionDialog with the token, whose OK continues the
     * request. No denial handler is overridden here, so a denial schedules nothing. Below API 33
     * it schedules at once.
     */
    private void checkNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Dexter.withContext(this)
                    .withPermission(Manifest.permission.POST_NOTIFICATIONS)
                    .withListener(new BasePermissionListener() {
                        @Override
                        public void onPermissionGranted(PermissionGrantedResponse response) {
                            scheduleMessage();
                        }

                        @Override
                        public void onPermissionRationaleShouldBeShown(PermissionRequest permission,
                                                                       PermissionToken token) {
                            showPermissionDialog(token);
                        }
                    })
                    .check();
        } else {
            scheduleMessage();
        }
    }

    /**
     * The settings screen is opened for a hard-coded package name, which must match this app's
     * package or the exact-alarm toggle shown belongs to another app. The result comes back
     * through onExactAlarmSettingsResult.
     */
    private void checkExactAlarmPermission() {
        if (AdsApplication.canScheduleExactAlarms()) {
            checkNotificationPermission();
        } else {
            // Ask the user to grant permission
            Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                    Uri.fromParts("package", "com.evtavia.schedule.android", null));
            exactAlarmSettingsLauncher.launch(intent);
        }
    }

    /**
     * Builds the ScheduledSms from the current time, the contact's number, the input text, the
     * target time and a copy of the staged attachments, saves it to preferences, and then sets its
     * alarm. Because the attachment list is copied, clearing the staging list afterwards leaves
     * the saved record intact.
     */
    private void scheduleMessage() {
        if (attachmentAdapter != null
                && attachmentAdapter.getItemCount() > 0) {
            attachments.addAll(attachmentAdapter.getAttachments());
        }
        // Get all data
        final ScheduledSms scheduledSms = new ScheduledSms(System.currentTimeMillis(),
                contact.getPhoneNumber(),
                messageInput.getText().toString(),
                scheduledCalendar.getTimeInMillis(),
                new ArrayList<>(attachments));
        scheduledSms.saveToPreferences();

        // Schedule alarm
        AlarmReceiver.scheduleSms(this, scheduledSms);
        // Clear messages fields
        if (attachments.size() > 0) {
            attachmentAdapter.getAttachments().clear();
            attachmentAdapter.notifyDataSetChanged();
            attachmentContainer.setVisibility(View.GONE);
            attachments.clear();
        }
        messageInput.setText("");
        messageInput.setBackgroundResource(R.drawable.rounded_bg);
        scheduledContainer.setVisibility(View.GONE);
    }

    /**
     * Builds the outgoing message, marked as read. Staged attachments are copied onto it and it is
     * flagged as MMS before the staging list is cleared. The message goes in at row 0, the input
     * is emptied, and sending runs on a new thread so the UI thread is not blocked. The same
     * Message object is later updated by the sent receiver's callbacks.
     */
    private void addAndSend(SmsSender sender, long threadId, String address, String text) {
        // Add to list
        final Message message = new Message();
        message.setThreadId(threadId);
        message.setPhoneNumber(address);
        message.setBody(text);
        message.setDate(System.currentTimeMillis());
        message.setReadState(1);
        if (attachments.size() > 0) {
            message.setMms(true);
            message.setAttachments(new ArrayList<>(attachments));
            attachments.clear();
            attachmentContainer.setVisibility(View.GONE);
        }
        messageAdapter.getMessages().add(0, message);
        messageAdapter.notifyItemInserted(0);
        messageInput.setText("");
        // Send
        new Thread(() -> sendMessageAsync(message, sender)).start();
    }

    /**
     * A grant starts the camera preview; a rationale shows the shared rationale dialog with code
     * 0; a denial does nothing.
     */
    private final PermissionListener cameraPermissionListener = new PermissionListener() {
        @Override
        public void onPermissionGranted(PermissionGrantedResponse response) {
            showCamera();
        }

        @Override
        public void onPermissionDenied(PermissionDeniedResponse response) {
        }

        @Override
        public void onPermissionRationaleShouldBeShown(PermissionRequest permission,
                                                       PermissionToken token) {
            PermissionDialogs.showPermissionRationale(SmsActivity.this, token, 0);
        }
    };

    /**
     * Sums getBytes over the adapter's attachments. A total of zero, including an empty list,
     * hides the container. Example: files of 1500 and 500 bytes give 2000, which
     * FileUtils.formatFileSize turns into the label. The adapter must exist, so callers create it
     * through ensureAttachmentAdapter first.
     */
    private void updateAttachmentSize() {
        long filesSize = 0;
        for (Attachment att : attachmentAdapter.getAttachments()) {
            filesSize += att.getBytes();
        }
        if (filesSize == 0) {
            attachmentContainer.setVisibility(View.GONE);
        } else {
            attachmentContainer.setVisibility(View.VISIBLE);
            // Format
            filesSizeText.setText(FileUtils.formatFileSize(filesSize));
        }
    }

    /**
     * A colour of 0 means no custom colour, and the theme colours are kept. Otherwise the action
     * bar, the status bar (API 21 and later only) and the more-options panel all take the
     * contact's colour. Any exception is printed and swallowed.
     */
    private void applyContactColor() {
        try {
            if (contact.getColor() == 0) {
                return;
            }
            actionBar.setBackgroundDrawable(new ColorDrawable(contact.getColor()));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.setStatusBarColor(contact.getColor());
            }
            moreOptionsLayout.setBackgroundColor(contact.getColor());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showDatePicker() {
        // Reset every time the picker opens, so an earlier choice does not carry over. Example:
        // opening at 23:55 gives 00:05, so the date picker preselects the next day.
        scheduledCalendar.setTimeInMillis(System.currentTimeMillis());
        // Default to ten minutes from now
        scheduledCalendar.add(Calendar.MINUTE, 10);
        DatePickerDialog dialog = new DatePickerDialog(this,
                R.style.DialogThemePink,
                (view, year, month, dayOfMonth)
                        -> onDateSet(view, year, month, dayOfMonth),
                scheduledCalendar.get(Calendar.YEAR),
                scheduledCalendar.get(Calendar.MONTH),
                scheduledCalendar.get(Calendar.DAY_OF_MONTH));
        // The minimum is one second before now, so today stays selectable while earlier days are
        // blocked.
        dialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
        dialog.show();

    }

    /**
     * Not cancelable, so the user has to choose delete or cancel; delete continues in
     * onDeleteConfirmed.
     */
    private void showDeleteDialog() {
        new AlertDialog.Builder(this)
                .setTitle(getText(R.string.delete_message_title))
                .setMessage(getText(R.string.delete_message_text))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.delete),
                        (dialog, which)
                                -> onDeleteConfirmed(dialog, which))
                .setNegativeButton(getString(android.R.string.cancel),
                        (dialog, which)
                                -> dismissCancelDialog(dialog, which))
                .show();
    }

    /**
     * The token decides what OK does in onPermissionDialogOk: null, from checkSchedulePermissions,
     * starts the exact-alarm chain, while a Dexter token resumes that pending request. There is no
     * cancel button.
     */
    private void showPermissionDialog(PermissionToken token) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.permission_required)
                .setMessage(R.string.schedule_message_permission)
                .setPositiveButton(android.R.string.ok, (dialog, which)
                        -> onPermissionDialogOk(token, dialog, which))

                .show();
    }

    /**
     * A 24-hour picker, prefilled from scheduledCalendar, which still holds the time from the
     * ten-minute default because onDateSet changes only the date.
     */
    private void showTimePicker() {
        TimePickerDialog dialog = new TimePickerDialog(this,
                R.style.DialogThemeOrange,
                (view, hourOfDay, minute)
                        -> onTimeSet(view, hourOfDay, minute),
                scheduledCalendar.get(Calendar.HOUR_OF_DAY),
                scheduledCalendar.get(Calendar.MINUTE), true);
        dialog.show();
    }

    /**
     * Uses CameraPreview on API 21 and later and the legacy layout otherwise. The instance is kept
     * so onPause and onResume can stop and restart it.
     */
    private void showCamera() {
        FrameLayout cameraLayout = findViewById(R.id.camera_layout);
        cameraCallback = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                ? new CameraPreview(this, cameraLayout)
                : new CameraLayoutLegacy(this, cameraLayout);
        cameraCallback.start();
    }

    /**
     * The id comes from NotificationHelper.phoneNumberToId, so it matches only while
     * currentPhoneNumber holds this conversation's number; onResume sets the number before calling
     * this.
     */
    private void cancelNotification() {
        NotificationManager nm = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) {
            return;
        }
        nm.cancel(NotificationHelper.phoneNumberToId(currentPhoneNumber));
    }

    /**
     * On API 31 and later it schedules directly only if notifications are allowed (counted as
     * granted below API 33) and exact alarms can be scheduled. Otherwise the null-token dialog
     * leads through checkExactAlarmPermission, the settings screen and checkNotificationPermission
     * before reaching scheduleMessage. Below API 31 it schedules at once.
     */
    private void checkSchedulePermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            boolean postNotificationsGranted =
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                            || ContextCompat.checkSelfPermission(this,
                            android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
            boolean exactAlarmGranted = AdsApplication.canScheduleExactAlarms();
            if (postNotificationsGranted && exactAlarmGranted) {
                scheduleMessage();
            } else {
                showPermissionDialog(null);
            }
        } else {
            scheduleMessage();
        }
    }

    /**
     * A grant opens the attachment picker in the mode set by openPicker; a rationale shows the
     * shared dialog with code 1; a denial does nothing.
     */
    private final PermissionListener storagePermissionListener = new PermissionListener() {
        @Override
        public void onPermissionGranted(PermissionGrantedResponse response) {
            AttachmentPickerFragment.newInstance(pickerType)
                    .show(getSupportFragmentManager(), AttachmentPickerFragment.TAG);
        }

        @Override
        public void onPermissionDenied(PermissionDeniedResponse response) {
        }

        @Override
        public void onPermissionRationaleShouldBeShown(PermissionRequest permission,
                                                       PermissionToken token) {
            PermissionDialogs.showPermissionRationale(SmsActivity.this, token, 1);
        }
    };

    /**
     * A 200 ms fade. The mask is made visible and given its starting alpha first, so both
     * directions run over the full range; it is set to GONE at the end only when hiding.
     */
    private void animateMask(boolean visible) {
        mask.setVisibility(View.VISIBLE);
        mask.setAlpha(visible ? 0f : 1f);
        mask.animate().setDuration(200).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (!visible) {
                    mask.setVisibility(View.GONE);
                }
            }
        }).alpha(visible ? 1f : 0f);
    }

    /**
     * Creates the adapter and its horizontal list once; later calls do nothing. The onCreate share
     * path and onClickAttachmentDone call it before setAttachments.
     */
    private void ensureAttachmentAdapter() {
        if (attachmentAdapter == null) {
            attachmentAdapter = new AttachmentAdapter(this, attachmentItemListener);
            RecyclerView attachmentRecyclerView =
                    findViewById(R.id.attachment_recycler_view);
            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this,
                    RecyclerView.HORIZONTAL, false);
            attachmentRecyclerView.setHasFixedSize(true);
            attachmentRecyclerView.setLayoutManager(layoutManager);
            attachmentRecyclerView.setAdapter(attachmentAdapter);
        }
    }

    /**
     * Puts a floating button into its collapsed state: shifted down by its own height, fully
     * transparent and gone.
     */
    private void hideView(View view) {
        view.setTranslationY(view.getHeight());
        view.setAlpha(0);
        view.setVisibility(View.GONE);
    }

    /**
     * A message whose type is MESSAGE_TYPE_SENT counts as sent; every other type counts as
     * received. Example: three sent and two inbox messages show 3 and 2. The list is then revealed
     * and the progress bar hidden.
     */
    private void updateStatistics() {
        recyclerView.scrollToPosition(0);
        for (Message message : messageAdapter.getMessages()) {
            if (message.getType() == Telephony.Sms.MESSAGE_TYPE_SENT) {
                sentCount++;
            } else {
                receivedCount++;
            }
        }
        recyclerView.setVisibility(View.VISIBLE);
        findViewById(R.id.progress_bar).setVisibility(View.GONE);
        ((TextView) moreOptionsLayout.findViewById(R.id.sent_text))
                .setText(String.valueOf(sentCount));
        ((TextView) moreOptionsLayout.findViewById(R.id.received_text))
                .setText(String.valueOf(receivedCount));
    }

    /**
     * Receives the list that loadMessagesByAddress produces and replaces the adapter's messages
     * with it.
     */
    private SmsProvider.MessagesCallback messagesCallback = messages
            -> updateMessages(messages);

    private void updateMessages(List<Message> messages) {
        messageAdapter.setMessages(messages);
    }

    /**
     * Registered in a field initializer, so registration happens while the activity is being
     * constructed, before it starts, as the Activity Result API requires.
     */
    private final ActivityResultLauncher<Intent> exactAlarmSettingsLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> onExactAlarmSettingsResult(result));

    /**
     * Called on return from the exact-alarm settings screen. The chain continues only if the
     * permission is now granted; otherwise it stops without a message.
     */
    private void onExactAlarmSettingsResult(ActivityResult result) {
        if (AdsApplication.canScheduleExactAlarms()) {
            checkNotificationPermission();
        }
    }


    /**
     * With the reversed layout, position 0 is the newest message, drawn at the bottom.
     */
    private void scrollToLatest() {
        recyclerView.smoothScrollToPosition(0);
    }

    /**
     * A long-click records the position and the message that onCreateContextMenu,
     * onContextItemSelected and onDeleteConfirmed use. A plain click does nothing.
     */
    private final AttachmentItemListener messageItemListener =
            new AttachmentItemListener() {
                @Override
                public void onItemClick(int position) {
                }

                @Override
                public void onItemLongClick(int position) {
                    selectedPosition = position;
                    selectedMessage = messageAdapter.getMessages().get(position);
                }
            };

    /**
     * Only a shrinking bottom edge, such as the keyboard opening, triggers the scroll. Example: a
     * bottom going from 1800 to 1100 scrolls to the newest message after 100 ms, while growth does
     * nothing.
     */
    private void onLayoutChanged(View v, int left, int top, int right, int bottom,
                                 int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (bottom < oldBottom) {
            recyclerView.postDelayed(() -> scrollToLatest(), 100);
        }
    }

    private void onScheduleClick(View view) {
        showScheduleDatePicker();
    }

    private void onGifPickerClick(View view) {
        openPicker(true);
    }

    private void onAttachmentPickerClick(View view) {
        openPicker(false);
    }

    /**
     * Flips the state, rotates the toggle button, fades the mask and moves all three action
     * buttons in or out together.
     */
    private void toggleFabs(View scheduleButton, View gifButton, View attachButton, View toggleButton) {
        fabsVisible = !fabsVisible;
        ViewAnimations.rotateFab(toggleButton, fabsVisible);
        animateMask(fabsVisible);
        if (fabsVisible) {
            ViewAnimations.showIn(scheduleButton);
            ViewAnimations.showIn(gifButton);
            ViewAnimations.showIn(attachButton);
        } else {
            ViewAnimations.showOut(scheduleButton);
            ViewAnimations.showOut(gifButton);
            ViewAnimations.showOut(attachButton);
        }
    }

    private void onSendClick(View view) {
        sendOrSchedule();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms);

        // Resolve the contact from the uri or the phone number
        String uri = getIntent().getStringExtra("uri");
        String sharedPhoneNumber = getIntent().getStringExtra("phone_number");
        // The uri extra takes precedence over phone_number. With neither, only a toast is shown
        // and nearly every field stays null, which is why onPause, onResume and sendOrSchedule
        // guard against a missing contact.
        if (!TextUtils.isEmpty(uri)) {
            contact = ContactLookup.readContactFromUri(this, Uri.parse(uri));
        } else if (!TextUtils.isEmpty(sharedPhoneNumber)) {
            contact = ContactLookup.getContact(sharedPhoneNumber);
        } else {
            Toast.makeText(this, "An error has occurred. Please, try again.",
                    Toast.LENGTH_LONG).show();
            return;
        }

        threadId = getIntent().getLongExtra("thread_id", 0);
        // Checked only here, so it reflects the default-SMS state at creation.
        canSendSms = SmsProvider.isDefaultSmsApp(this);
        moreOptionsLayout = findViewById(R.id.more_options);
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(contact.getDisplayName());
            applyContactColor();
        }
        if (contact.isMuted()) {
            ((ImageView) moreOptionsLayout.findViewById(R.id.mute)).setImageResource(R.drawable.ic_volume_off);
        }

        // Mark the thread as read and load its messages
        SmsProvider.markThreadAsRead(this, contact.getPhoneNumber(), threadId);
        // The result arrives through messagesCallback, which replaces the adapter's list.
        SmsProvider.loadMessagesByAddress(this, contact.getPhoneNumber(), messagesCallback);

        // Create adapter
        messageAdapter = new MessageAdapter(this,
                contact.getCircularAvatar(), statisticsUpdater, messageItemListener);
        messageAdapter.setMuted(contact.isMuted());
        // Add scroll linear manager
        LinearLayoutManager layout = new SpeedyLinearLayoutManager(this, 85);
        // A reversed layout draws item 0 at the bottom, so inserting at index 0 makes a new
        // message appear under the older ones.
        layout.setReverseLayout(true);
        // Any insertion, sent or received, scrolls smoothly to row 0.
        messageAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart,
                                            int itemCount) {
                layout.smoothScrollToPosition(recyclerView,
                        null,
                        0);
            }
        });

        // Add recycler view
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layout);
        recyclerView.setAdapter(messageAdapter);
        recyclerView.addOnLayoutChangeListener((v, left, top, right, bottom,
                                                oldLeft, oldTop, oldRight, oldBottom) ->
                onLayoutChanged(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));

        registerForContextMenu(recyclerView);

        // Add attachment container
        filesSizeText = findViewById(R.id.files_size);
        attachmentContainer = findViewById(R.id.attachment_container);

        // Add scheduled container
        scheduledCalendar = Calendar.getInstance();
        scheduledContainer = findViewById(R.id.scheduled_container);
        scheduledDateText = findViewById(R.id.scheduled_date);

        // Add fabs
        final View scheduleButton = findViewById(R.id.button_schedule);
        final View gifButton = findViewById(R.id.button_gifem);
        final View attachButton = findViewById(R.id.button_attachment);

        // All three buttons start collapsed, matching fabsVisible being false.
        hideView(scheduleButton);
        hideView(gifButton);
        hideView(attachButton);

        scheduleButton.setOnClickListener(view -> onScheduleClick(view));
        gifButton.setOnClickListener(view -> onGifPickerClick(view));
        attachButton.setOnClickListener(view -> onAttachmentPickerClick(view));

        mask = findViewById(R.id.mask);
        showFabsButton = findViewById(R.id.button_show_fabs);
        showFabsButton.setOnClickListener(view
                -> toggleFabs(scheduleButton, gifButton, attachButton, view));

        // Add text input
        sharedText = getIntent().getStringExtra(Intent.EXTRA_TEXT);
        messageInput = findViewById(R.id.message);
        // The shared text is set before the watcher is added and while sendButton is still null,
        // so the watcher cannot run here; the check after the send button lookup sets the initial
        // opacity instead.
        messageInput.setText(sharedText);
        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only the text is considered: any character gives full opacity and an empty field
                // gives 0.3. Attachment changes set the opacity elsewhere.
                sendButton.setAlpha(s.length() > 0 ? 1f : 0.3f);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // Add send button
        sendButton = findViewById(R.id.send);
        if (!TextUtils.isEmpty(messageInput.getText())) {
            sendButton.setAlpha(1f);
        }
        sendButton.setOnClickListener(view
                -> onSendClick(view));

        // Camera
        if (Prefs.getInstance().getBoolean("street_mode_enabled")) {
            Dexter.withContext(this)
                    .withPermission(Manifest.permission.CAMERA)
                    .withListener(cameraPermissionListener)
                    .check();
        }

        // Shared image
        streamUri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
        // A shared stream is copied into the attachment directory as a .jpg named after the
        // current millis, whatever its type. Only a successful copy makes it the single attachment
        // in the adapter; it reaches the staging field when the message is sent.
        if (streamUri != null) {
            final File destinationFile = new File(Attachment.getDirPath(this),
                    System.currentTimeMillis() + ".jpg");
            if (FileUtils.copyUriToFile(this, streamUri, destinationFile)) {
                // Prepare attachments
                ensureAttachmentAdapter();
                final List<Attachment> attachments = new ArrayList<>();
                attachments.add(new Attachment(destinationFile.getPath()));
                attachmentAdapter.setAttachments(attachments);
                updateAttachmentSize();
            }
        }

        // AD
        adViewContainer = findViewById(R.id.ad_view_container);
        // The banner container is hidden while the more-options panel is open.
        AdsApplication.getInstance().loadBannerAd(adViewContainer, getWindowManager().getDefaultDisplay());
    }

    /**
     * Copy (id 1) is offered only for a selected message with a non-empty body, and delete (id 0)
     * only when the app is the default SMS app.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (selectedMessage != null && !selectedMessage.getBody().isEmpty()) {
            menu.add(0, 1, 0, getString(R.string.copy_text));
        }
        if (canSendSms) {
            menu.add(0, 0, 1, getString(R.string.delete));
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // True is returned in every case, so the selection is consumed even when no message was
        // long-clicked.
        if (selectedMessage == null) {
            return true;
        }
        switch (item.getItemId()) {
            case 0:
                showDeleteDialog();
                break;
            case 1:
                ((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE))
                        .setPrimaryClip(ClipData.newPlainText("", selectedMessage.getBody()));
                Toast.makeText(this, getString(R.string.text_copied), Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items
        // to the action bar if it is present.
        getMenuInflater().inflate(R.menu.sms, menu);
        // The menu is kept so the more item's icon can be changed later.
        this.menu = menu;
        if (moreOptionsVisible) {
            menu.findItem(R.id.more).setIcon(R.drawable.ic_arrow_keyboard_up);
        }
        ViewUtils.updateVideoCallMenu(menu.findItem(R.id.video_call), getPackageManager());
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            // Hiding slides the panel up by its own height in 100 ms; showing slides it to y 0 in
            // 250 ms. The banner hides at once when the panel opens and reappears 250 ms after it
            // closes. Exceptions, such as a menu that is not yet created, are swallowed and the
            // state is left as it was.
            case R.id.more:
                try {
                    if (moreOptionsVisible) {
                        menu.findItem(R.id.more).setIcon(R.drawable.ic_arrow_keyboard_down);
                        moreOptionsLayout.animate()
                                .y(-moreOptionsLayout.getHeight())
                                .setDuration(100);
                    } else {
                        moreOptionsLayout.animate()
                                .y(0)
                                .setDuration(250);
                        menu.findItem(R.id.more).setIcon(R.drawable.ic_arrow_keyboard_up);
                    }
                    moreOptionsVisible = !moreOptionsVisible;
                    if (moreOptionsVisible) {
                        adViewContainer.setVisibility(View.GONE);
                    } else {
                        adViewContainer.postDelayed(() -> showAdContainer(), 250);
                    }
                } catch (Exception e) {
                    // Do nothing
                }
                return true;
            case R.id.video_call:
                // Open the video call app, or its store page if it is not installed, in a browser
                // when no store app is there
                Intent newIntent = getPackageManager()
                        .getLaunchIntentForPackage("com.recommended.videocall");
                if (newIntent == null) {
                    newIntent = new Intent(Intent.ACTION_VIEW);
                    newIntent.setData(Uri.parse("market://details?id=com.recommended.videocall"));
                } else {
                    // Only the launch intent carries the phone number; the store fallback does
                    // not.
                    newIntent.putExtra("phone_number", contact.getPhoneNumber());
                }
                newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(newIntent);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                            "https://play.google.com/store/apps/details?id=com.recommended.videocall")));
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (contact != null) {
            // The panel state is saved only when a contact was resolved.
            Prefs.getInstance().putBoolean("more_options_opened",
                    moreOptionsVisible);
        }
        if (cameraCallback != null) {
            cameraCallback.stop();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (contact != null) {
            // Set before cancelNotification, so the notification id matches this conversation.
            currentPhoneNumber = contact.getPhoneNumber();
        }
        cancelNotification();
        if (cameraCallback != null) {
            cameraCallback.start();
        }
    }

    /**
     * Registered on every start and unregistered in onStop, so a pause and resume leave one
     * registration. The try there absorbs IllegalArgumentException when the receiver is not
     * registered.
     */
    @Override
    protected void onStart() {
        super.onStart();
        ContextCompat.registerReceiver(this, smsReceiver, new IntentFilter("sms_received"),
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Clearing the number makes smsReceiver ignore broadcasts while the screen is stopped. The
     * notification is cancelled first, while the number still gives its id.
     */
    @Override
    protected void onStop() {
        super.onStop();
        cancelNotification();
        currentPhoneNumber = null;
        try {
            unregisterReceiver(smsReceiver);
        } catch (IllegalArgumentException e) {
            // Do nothing
        }
        try {
            // Failures while removing unused attachment files are ignored.
            Attachment.deleteUnusedFiles(this);
        } catch (Exception e) {
            // Do nothing
        }
    }

    @Override
    public void onBackPressed() {
        // Open main activity if shared from another app
        if (sharedText != null || streamUri != null) {
            Intent intent = new Intent(this, FlavourMainActivity.class);
            // CLEAR_TOP brings an existing main screen to the front and removes screens above it;
            // this one then finishes.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onDialogDismissed(int dialogId) {
    }

    @Override
    public void onColorSelected(int dialogId, int color) {
        // The colour is saved before it is applied, so it is kept for the next visit.
        contact.setColor(color);
        contact.saveToPreferences();
        applyContactColor();
    }

    private void sendSmsWithSender(long threadId, String address, String text) {
        final SmsSender sender = SmsSender.getInstance(this, true);
        addAndSend(sender, threadId, address, text);
    }

    /**
     * Runs on the background thread started by addAndSend. A sent receiver is registered before
     * sending, so the confirmation cannot arrive unheard: MMS uses the messaging library's
     * MMS_SENT action, SMS the app's "sms_mms_sent". Adapter changes are posted to the UI thread.
     * Any exception from sending shows a toast, also through the UI thread.
     */
    private void sendMessageAsync(Message message, SmsSender sender) {
        // Register receiver first
        BroadcastReceiver receiver;
        IntentFilter intentFilter;
        if (message.getAttachments().size() > 0) {
            runOnUiThread(() -> {
                attachmentAdapter.getAttachments().clear();
                attachmentAdapter.notifyDataSetChanged();
            });
            receiver = new MmsSentReceiver(new MmsSentReceiver.MmsSentCallback() {
                @Override
                public void onSuccess(int messageId) {
                    // The sent type is the same value updateStatistics counts as sent. Row 0 is refreshed
                    // because addAndSend inserted this message at index 0.
                    message.setType(Telephony.Sms.MESSAGE_TYPE_SENT);
                    message.setItemId(messageId);
                    messageAdapter.notifyItemChanged(0);
                }

                @Override
                public void onError(Exception e) {
                }
            });
            intentFilter = new IntentFilter("com.klinker.android.messaging.MMS_SENT");
        } else {
            receiver = new SmsSentReceiver(new SmsSentReceiver.SmsSentCallback() {
                @Override
                public void onSuccess(int messageId) {
                    message.setType(Telephony.Sms.MESSAGE_TYPE_SENT);
                    message.setItemId(messageId);
                    messageAdapter.notifyItemChanged(0);
                }

                @Override
                public void onError(Exception e) {
                }
            });
            intentFilter = new IntentFilter("sms_mms_sent");
        }
        ContextCompat.registerReceiver(this, receiver, intentFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED);
        try {
            SmsProvider.sendMessage(this, sender, message);
        } catch (Exception e) {
            runOnUiThread(() -> showUnknownError());
        }
    }

    private void showUnknownError() {
        Toast.makeText(this,
                "An unknown error has occurred while sending SMS",
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Opens the GIF app when it is installed and its store page otherwise, with a browser fallback
     * when no store app handles that, then dismisses any open attachment picker.
     */
    public void onClickGifemButton(View view) {
        Intent intent = ViewUtils.isPackageInstalled(getPackageManager(), "com.example.gifapp")
                ? getPackageManager().getLaunchIntentForPackage("com.example.gifapp")
                : new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.gifapp"));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=com.example.gifapp")));
        }
        AttachmentPickerFragment picker
                = (AttachmentPickerFragment) getSupportFragmentManager().findFragmentByTag(AttachmentPickerFragment.TAG);
        if (picker != null) {
            picker.dismiss();
        }
    }

    /**
     * Returns quietly when no picker is showing. Otherwise the picker's selection goes into the
     * adapter, the send button is raised to full opacity, the size label is refreshed and the
     * picker is closed.
     */
    public void onClickAttachmentDone(View view) {
        AttachmentPickerFragment picker
                = (AttachmentPickerFragment) getSupportFragmentManager().findFragmentByTag(AttachmentPickerFragment.TAG);
        if (picker == null) {
            return;
        }
        ensureAttachmentAdapter();
        attachmentAdapter.setAttachments(picker.getSelectedFiles());
        sendButton.setAlpha(1f);
        updateAttachmentSize();
        picker.dismiss();
    }

    public void onClickMask(View view) {
        // Tapping the mask closes the menu through the same toggle path.
        showFabsButton.performClick();
    }

    /**
     * Closes the menu, clears any staged attachments and sets the picker mode before asking for
     * READ_EXTERNAL_STORAGE; the storage listener opens the picker on a grant.
     */
    public void openPicker(boolean gifOnly) {
        showFabsButton.performClick();
        attachments.clear();
        pickerType = gifOnly
                ? 2
                : 1;
        Dexter.withContext(this)
                .withPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                .withListener(storagePermissionListener)
                .check();
    }

    public void showScheduleDatePicker() {
        showFabsButton.performClick();
        showDatePicker();
    }

    public void sendOrSchedule() {
        // The view is looked up again when missing, since onCreate may have returned before
        // assigning it.
        if (scheduledContainer == null) {
            scheduledContainer = findViewById(R.id.scheduled_container);
        }
        if (scheduledContainer.getVisibility() == View.GONE) {
            // A NullPointerException, for example from a contact that was never resolved, is
            // swallowed and nothing is sent.
            try {
                sendSms(threadId, contact.getPhoneNumber(), messageInput.getText().toString());
            } catch (NullPointerException e) {
                // Do nothing
            }
        } else {
            // A scheduled time has to be more than a minute ahead. Example: at 12:00:00 a target
            // of 12:00:59 is rejected and 12:01:01 passes. onTimeSet accepts anything over one
            // second ahead, so a time it accepted can still be refused here.
            if (scheduledCalendar.getTimeInMillis() <= System.currentTimeMillis() + 1000 * 60) {
                Toast.makeText(this, getString(R.string.scheduled_time_invalid), Toast.LENGTH_SHORT).show();
            } else {
                // Check required permissions
                checkSchedulePermissions();
            }
        }
    }

    private void showAdContainer() {
        adViewContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Passes the message's thread id and the attachment uri to the detail screen.
     */
    public void openAttachmentDetail(Message message, String attachmentUri) {
        Intent intent = new Intent(this, AttachmentDetailActivity.class);
        intent.putExtra("thread_id", message.getThreadId());
        intent.putExtra("uri", attachmentUri);
        startActivity(intent);
    }

    public void onClickStatistics(View view) {
        Intent intent = new Intent(this, StatisticsActivity.class);
        intent.putExtra("phone_number", contact.getPhoneNumber());
        // CLEAR_TOP reuses an existing statistics screen in the stack instead of stacking a new
        // one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Toggles and saves the mute flag, hands it to the adapter, redraws every row and updates the
     * icon on the clicked view, which has to be an ImageView.
     */
    public void onClickMute(View v) {
        contact.setMuted(!contact.isMuted());
        contact.saveToPreferences();
        messageAdapter.setMuted(contact.isMuted());
        messageAdapter.notifyDataSetChanged();
        recyclerView.scrollToPosition(0);
        ((ImageView) v).setImageResource(contact.isMuted()
                ? R.drawable.ic_volume_off
                : R.drawable.ic_volume_on);
    }

    public void onClickPhone(View v) {
        startActivity(new Intent(Intent.ACTION_DIAL,
                Uri.parse("tel:" + contact.getPhoneNumber())));
    }

    /**
     * Leaves schedule mode; the send button sends at once again and the input gets its full
     * rounded background back.
     */
    public void onClickScheduleClose(View view) {
        messageInput.setBackgroundResource(R.drawable.rounded_bg);
        scheduledContainer.setVisibility(View.GONE);
    }

    /**
     * The builder is created once and reused. A contact colour of 0 means none was chosen, so the
     * picker opens on colorPrimary. The choice comes back through onColorSelected.
     */
    public void onClickColor(View view) {
        if (colorPicker == null) {
            colorPicker = ColorPickerDialog.newBuilder();
        }
        int color = contact.getColor();
        if (color == 0) {
            color = getResources().getColor(R.color.colorPrimary);
        }
        colorPicker.setColor(color)
                .show(this);

    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Deletes from the provider first. The row is removed only if the stored position is still in
     * range. Example: position 5 in a list of 5 items skips removal.
     */
    private void onDeleteConfirmed(DialogInterface dialog, int which) {
        SmsProvider.deleteMessage(this, selectedMessage.getItemId(), selectedMessage.isMms());
        if (selectedPosition >= 0 && selectedPosition < messageAdapter.getItemCount()) {
            messageAdapter.getMessages().remove(selectedPosition);
            messageAdapter.notifyItemRemoved(selectedPosition);
        }
    }

    private static void dismissCancelDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Sets only the date, with the month zero-based as both Calendar and DatePicker use it, keeps
     * the default time and then opens the time picker.
     */
    private void onDateSet(DatePicker datePicker, int year, int month, int day) {
        scheduledCalendar.set(Calendar.YEAR, year);
        scheduledCalendar.set(Calendar.MONTH, month);
        scheduledCalendar.set(Calendar.DAY_OF_MONTH, day);
        showTimePicker();
    }

    /**
     * A null token, from checkSchedulePermissions, starts the exact-alarm chain; a Dexter token
     * resumes the pending request.
     */
    private void onPermissionDialogOk(PermissionToken token, DialogInterface dialog, int which) {
        if (token == null) {
            checkExactAlarmPermission();
        } else {
            // Continue schedule flow
            token.continuePermissionRequest();
        }
    }

    private void onTimeSet(TimePicker view, int hour, int minute) {
        scheduledCalendar.set(Calendar.HOUR_OF_DAY, hour);
        scheduledCalendar.set(Calendar.MINUTE, minute);
        // Seconds are zeroed, but milliseconds remain from the reset in showDatePicker.
        scheduledCalendar.set(Calendar.SECOND, 0);
        // A time no more than one second ahead shows a toast and leaves the mode unchanged. A
        // valid time switches the input to its bottom-rounded background, shows the formatted date
        // and turns on schedule mode.
        if (scheduledCalendar.getTimeInMillis() <= System.currentTimeMillis() + 1000) {
            Toast.makeText(this, getString(R.string.scheduled_time_invalid), Toast.LENGTH_SHORT).show();
        } else {
            messageInput.setBackgroundResource(R.drawable.rounded_bottom_bg);
            scheduledDateText.setText(Message.formatTimestamp(scheduledCalendar.getTimeInMillis()));
            scheduledContainer.setVisibility(View.VISIBLE);
        }
    }
}
