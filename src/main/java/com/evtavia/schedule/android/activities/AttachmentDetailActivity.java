/*
 * Shows the MMS attachments of one conversation in a swipeable pager, opened at the attachment
 * whose URI came with the launching intent. onCreate reads the thread id and URI extras and asks
 * SmsProvider for that thread's MMS messages. The callback then hands the whole list to the pager.
 */
package com.evtavia.schedule.android.activities;

import android.os.Bundle;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import app.ui.lists.AttachmentPagerAdapter;

import com.evtavia.schedule.android.R;
import com.evtavia.schedule.android.models.Attachment;
import com.evtavia.schedule.android.models.Message;

import app.camera.SmsProvider;

import java.util.ArrayList;
import java.util.List;

public class AttachmentDetailActivity extends androidx.appcompat.app.AppCompatActivity {
    /**
     * Flattens attachments in message order and remembers the index of the matching URI. With
     * messages of 2 and 3 attachments, a match on the second attachment of the second message
     * gives 3. With no match the pager opens at 0, and if several match, the last one wins.
     */
    private void showAttachments(String attachmentUri, List<Message> messages) {
        int selectedPosition = 0;
        int position = 0;
        List<Attachment> attachments = new ArrayList<>();
        for (Message message : messages) {
            for (Attachment attachment : message.getAttachments()) {
                attachments.add(attachment);
                if (attachment.getUri().equals(attachmentUri)) {
                    selectedPosition = position;
                }
                position++;
            }
        }
        ViewPager viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(new AttachmentPagerAdapter(this, attachments));
        viewPager.setCurrentItem(selectedPosition);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attachment_detail);
        long threadId = getIntent().getLongExtra("thread_id", 0);
        // A missing extra reads as 0, so the screen shows an error and loads nothing.
        if (threadId == 0) {
            Toast.makeText(this, "An error has occurred.", Toast.LENGTH_SHORT).show();
            return;
        }
        String attachmentUri = getIntent().getStringExtra("uri");
        SmsProvider.loadMmsMessages(this, threadId, messages -> showAttachments(attachmentUri, messages));
    }
}
