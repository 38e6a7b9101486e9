/*
 * Thread list screen whose content depends on whether this app is the default SMS app.
 * refreshDefaultAppState runs on resume, after the default-SMS request returns OK, and when native
 * ads finish loading. It either shows the become-default panel with an empty list, or loads
 * threads through SmsProvider, whose callback attaches contacts and submits them to the adapter.
 * While started, a non-exported receiver moves the thread with an incoming message's number to the
 * top of the list. Clicks open the conversation, and delete asks for confirmation before removing
 * threads.
 */
package app.screens;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import app.AdsApplication;
import app.camera.ContactLookup;
import app.camera.SmsProvider;

import com.evtavia.schedule.android.R;
import com.evtavia.schedule.android.activities.SmsActivity;
import com.evtavia.schedule.android.models.Contact;
import com.evtavia.schedule.android.models.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SmsListFragment extends BaseSmsFragment {

    private ConstraintLayout defaultAppLayout;

    /**
     * Passed to SmsProvider.loadSmsThreads, so loaded threads get their contacts attached before
     * they reach the adapter.
     */
    private final SmsProvider.MessagesCallback onThreadsLoaded = this::attachContacts;
    /**
     * registerForActivityResult has to be called before the fragment is created, and initializing
     * it as a field meets that.
     */
    private final ActivityResultLauncher<Intent> defaultSmsLauncher
            = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onDefaultSmsResult);
    private final BroadcastReceiver smsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without a phone number is ignored.
            String phoneNumber = intent.getStringExtra("phone_number");
            if(TextUtils.isEmpty(phoneNumber)) {
                return;
            }
            Contact contact = ContactLookup.getContact(phoneNumber);
            // populate smses
            if(adapter != null) {
                List smses = new ArrayList<>();
                for(Object item : adapter.getCurrentList()) {
                    if(!(item instanceof Message)) {
                        continue;
                    }
                    Message thread = (Message) item;
                    // Example: for list A, B, C and a message from B, the result is B', A, C.
                    // Every thread matching the number becomes a new entry at index 0, and the
                    // rest keep their order. When no thread matches, the list is resubmitted
                    // unchanged.
                    if(thread.getPhoneNumber().equals(phoneNumber)) {
                        String body = intent.getStringExtra("sms_body");
                        Message message = new Message();
                        // The thread's item id, thread id and number are kept so the new entry
                        // takes the old thread's place.
                        message.setItemId(thread.getItemId());
                        message.setThreadId(thread.getThreadId());
                        message.setPhoneNumber(phoneNumber);
                        message.setBody(body);
                        message.setContact(contact);
                        message.setDate(System.currentTimeMillis());
                        message.setReadState(0);
                        boolean isMms = intent.getBooleanExtra("is_mms", false);
                        message.setMms(isMms);
                        smses.add(0, message); // add to top
                    } else {
                        smses.add(thread);
                    }
                }
                adapter.submitSms(smses);
            }
        }
    };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sms, container, false);
    }

    private void attachContacts(List<Message> threads) {
        // The numbers are gathered first, so all contacts are looked up in one batch call.
        List<String> numbers = new ArrayList<>();
        for(Message thread : threads) {
            numbers.add(thread.getPhoneNumber());
        }
        HashMap<String, Contact> contactMap = ContactLookup.loadContacts(numbers);
        for(Message thread : threads) {
            // Threads with no match in the map keep whatever contact they already had.
            if(contactMap.containsKey(thread.getPhoneNumber())) {
                thread.setContact(contactMap.get(thread.getPhoneNumber()));
            }
        }
        adapter.submitSms(threads);
    }

    private void onDefaultSmsResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            refreshDefaultAppState();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Checked again on every resume, so a change of default SMS app made while the screen was
        // away takes effect.
        refreshDefaultAppState();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered in onStart and removed in onStop, so list updates arrive only while the
        // fragment is started.
        ContextCompat.registerReceiver(requireActivity(), smsReceiver, new IntentFilter("sms_received"),
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            requireActivity().unregisterReceiver(smsReceiver);
        } catch (IllegalArgumentException e) {
            // not registered
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        defaultAppLayout = view.findViewById(R.id.default_app);

        // The observer is attached only while the native ads are still loading (or not yet
        // requested) when the view is created. It is bound to the view lifecycle, so it is removed
        // with the view.
        if (AdsApplication.getInstance().isNativeAdLoading()) {
            AdsApplication.getInstance().nativeAdsLoaded.observe(getViewLifecycleOwner(),
                    this::onNativeAdsLoaded);
        }
    }

    @Override
    public void onDeleteRequested() {
        // delete selected
        if(SmsProvider.isDefaultSmsApp(requireActivity())) {
            // The count is passed twice, once to pick the plural form and once as its format
            // argument; a count of 1 picks the singular text.
            int selectedCount = adapter.getSelectedThreads().size();
            new AlertDialog.Builder(requireActivity())
                    .setTitle(getText(R.string.delete_threads_title))
                    .setMessage(getResources().getQuantityString(R.plurals.delete_threads_text, selectedCount, selectedCount))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.delete),
                            (dialog, which) -> deleteSelectedThreads(dialog, which))
                    .setNegativeButton(getString(android.R.string.cancel), (dialog, which) -> dismissDialog(dialog, which))
                    .show();
        } else {
            Toast.makeText(requireActivity(), getString(R.string.default_sms_required_for_delete), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onItemClicked(int position) {
        super.onItemClicked(position);
        // super already toggled the selection. A plain click on a message opens its conversation,
        // passing its number and thread id.
        if (adapter.getSelectionMode() || selectedThread == null) {
            // in selection mode or nothing selected, exit
            return;
        }
        mainActivity.setActionBarTitle(getString(R.string.app_name));
        Intent chatIntent = new Intent(requireActivity(), SmsActivity.class);
        chatIntent.putExtra("phone_number", selectedThread.getPhoneNumber());
        chatIntent.putExtra("thread_id", selectedThread.getThreadId());
        startActivity(chatIntent);
    }

    @Override
    public void onItemLongClicked(int position) {
        super.onItemLongClicked(position);
        // disable delete if not default app
        if(SmsProvider.isDefaultSmsApp(requireActivity())) {
            // The alpha only signals the state. onDeleteRequested checks the default app again and
            // shows a toast instead of deleting.
            moreOptionsLayout.findViewById(R.id.delete).setAlpha(1);
        } else {
            moreOptionsLayout.findViewById(R.id.delete).setAlpha(.35f);
        }
    }

    @Override
    public void onListUpdated() {
        try {
            progressBar.setVisibility(View.GONE);
            // An empty result leaves the list and the default-app panel as they were.
            if (adapter.getItemCount() > 0) {
                recyclerView.setVisibility(View.VISIBLE);
                setDefaultAppVisibility(View.GONE);
            }
            mainActivity.handleRemoveAdsAlarm();
        } catch (Exception e) {
        }
    }

    /**
     * Remove selected threads and its SMSes
     *
     * @param dialog dialog
     * @param which  button
     */
    private void deleteSelectedThreads(DialogInterface dialog, int which) {
        // Each selected thread is removed from the list even if deleting its messages failed. The
        // list is copied once and submitted once, as the adapter applies a submission later.
        List currentList = new ArrayList<>(adapter.getCurrentList());
        // Each selected thread is removed from the copy whether or not deleting its messages
        // threw, and a failure shows a short toast.
        for(Message thread : adapter.getSelectedThreads()) {
            try {
                SmsProvider.deleteThreadMessages(requireActivity(), thread.getThreadId());
            } catch(Exception e) {
                Toast.makeText(mainActivity, "Can not delete SMS.", Toast.LENGTH_SHORT).show();
            }
            // update list
            currentList.remove(thread);
        }
        // exitSelectionMode runs as the commit callback, after the adapter has applied the new
        // list.
        adapter.submitList(currentList, this::exitSelectionMode);
    }

    private void onNativeAdsLoaded(Boolean loaded) {
        refreshDefaultAppState();
    }

    /**
     * Request to become the default SMS app
     *
     * @param view view
     */
    private void requestDefaultSms(View view) {
        Intent intent = AdsApplication.getInstance().getDefaultSmsRoleIntent();
        // A null intent means the device gives no way to request the default SMS role.
        if(intent == null) {
            Toast.makeText(mainActivity, "Default SMS is not supported on your device.", Toast.LENGTH_SHORT).show();
        } else {
            defaultSmsLauncher.launch(intent);
        }
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void setDefaultAppVisibility(int visibility) {
        if(defaultAppLayout == null) {
            // not inflated yet
            return;
        }
        defaultAppLayout.setVisibility(visibility);
    }

    public void refreshDefaultAppState() {
        try {
            // check if default app
            if(!SmsProvider.isDefaultSmsApp(mainActivity)){
                // The dimmed create button matches onCreateMessageClicked, which ignores clicks
                // while the app is not the default.
                createMessageButton.setAlpha(.45f);
                setDefaultAppVisibility(View.VISIBLE);
                adapter.submitList(new ArrayList<>());
                progressBar.setVisibility(View.GONE);
                mainActivity.handleRemoveAdsAlarm();
                // request default sms
                mainActivity.findViewById(R.id.default_app_button).setOnClickListener(this::requestDefaultSms);
            } else {
                // Threads arrive through onThreadsLoaded, which attaches contacts before
                // submitting them to the adapter.
                SmsProvider.loadSmsThreads(mainActivity, onThreadsLoaded, true);
                createMessageButton.setAlpha(1f);
                setDefaultAppVisibility(View.GONE);
            }
        } catch (Exception e) { }
    }
}
