/*
 * Binds each message row from the adapter's own copy of the list. Side and colours come from
 * whether the message was received, the text and date come from the message, and one square
 * thumbnail per attachment is built at bind time. setMessages replaces the copy, redraws
 * everything and then calls the change listener. setMuted only stores the flag, which rows pick up
 * when they are next bound. Rows report long presses to the item listener, and a thumbnail tap
 * calls into the hosting SmsActivity.
 */
package app.ui.lists;

import android.content.Context;
import android.graphics.Bitmap;
import android.provider.Telephony;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.evtavia.schedule.android.R;
import com.evtavia.schedule.android.activities.SmsActivity;
import com.evtavia.schedule.android.models.Attachment;
import com.evtavia.schedule.android.models.Message;

import java.util.ArrayList;
import java.util.List;

import listeners.AttachmentItemListener;
import listeners.ListUpdateListener;

/**
 * A conversation's messages, newest at index 0 (the list is laid out reversed). Received messages
 * (type 1) sit on the left with the contact's photo and the muted mark; the rest on the right.
 * A long press reports the row and lets the list's context menu open; a tapped image opens the
 * attachment viewer.
 */
public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.ViewHolder> {
    private final Context context;
    /**
     * One bitmap is shared by every received row; when it is null, each row shows the default
     * account icon.
     */
    private final Bitmap avatar;
    private final ListUpdateListener changeListener;
    private final AttachmentItemListener itemListener;
    private final List<Message> messages = new ArrayList<>();
    /**
     * Read only in onBindViewHolder, so a change shows after the next notify or rebind.
     */
    private boolean muted;

    public MessageAdapter(Context context, Bitmap avatar, ListUpdateListener changeListener,
                          AttachmentItemListener itemListener) {
        this.context = context;
        this.avatar = avatar;
        this.changeListener = changeListener;
        this.itemListener = itemListener;
    }

    public List<Message> getMessages() {
        return messages;
    }

    public void setMessages(List<Message> newMessages) {
        messages.clear();
        messages.addAll(newMessages);
        notifyDataSetChanged();
        // Called synchronously right after the full redraw, so the listener runs with the new list
        // already in place.
        changeListener.onDiffComplete();
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_message, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Message message = messages.get(position);
        boolean received = message.getType() == Telephony.Sms.MESSAGE_TYPE_INBOX;
        holder.row.setGravity(received ? Gravity.START : Gravity.END);
        holder.avatar.setVisibility(received ? View.VISIBLE : View.GONE);
        // The image is set on every bind, even on sent rows where the view is hidden, so a
        // recycled holder always carries the right image.
        if (avatar != null) {
            holder.avatar.setImageBitmap(avatar);
        } else {
            holder.avatar.setImageResource(R.drawable.ic_account);
        }
        holder.mutedIcon.setVisibility(received && muted ? View.VISIBLE : View.GONE);
        holder.bubble.setBackgroundResource(received ? R.color.color_bg_accent : R.color.color_bg);
        holder.body.setText(message.getBody());
        // getBody must not be null here. An empty body hides the text view, so a message with only
        // images shows just its thumbnails.
        holder.body.setVisibility(message.getBody().isEmpty() ? View.GONE : View.VISIBLE);
        holder.date.setText(Message.formatTimestampDetailed(message.getDate(), true, false));

        // The same size is used for width and height; for example, a 120px dimension gives 120 by
        // 120 thumbnails cropped to fill.
        int height = context.getResources().getDimensionPixelSize(R.dimen.attachment_height);
        // Holders are recycled, so the previous message's thumbnails are dropped before this
        // message's are added; without this they would pile up.
        holder.images.removeAllViews();
        for (Attachment attachment : message.getAttachments()) {
            ImageView image = new ImageView(context);
            image.setLayoutParams(new LinearLayout.LayoutParams(height, height));
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The context must be an SmsActivity, or the cast fails when the thumbnail is tapped.
            image.setOnClickListener(v ->
                    ((SmsActivity) context).openAttachmentDetail(message, attachment.getUri()));
            Glide.with(context).load(attachment.getUri()).into(image);
            holder.images.addView(image);
        }
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        final LinearLayout row;
        final ImageView avatar;
        final View bubble;
        final LinearLayout images;
        final TextView body;
        final TextView date;
        final ImageView mutedIcon;

        ViewHolder(View view) {
            super(view);
            row = (LinearLayout) view;
            avatar = view.findViewById(R.id.icon);
            bubble = view.findViewById(R.id.background);
            images = view.findViewById(R.id.images_wrap);
            body = view.findViewById(R.id.body);
            date = view.findViewById(R.id.date);
            mutedIcon = view.findViewById(R.id.type);
            view.setOnLongClickListener(v -> {
                itemListener.onItemLongClick(getBindingAdapterPosition());
                // Returning false leaves the event unconsumed, so the view's normal long-press
                // handling still runs.
                return false;
            });
        }
    }
}
