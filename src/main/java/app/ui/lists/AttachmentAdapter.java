/*
 * RecyclerView adapter over its own copy of the attachment list, showing each image through Glide.
 * setAttachments replaces the whole copy and redraws every row. The delete button in a row removes
 * that item from the copy, animates the removal and then tells the listener the removed position.
 * getAttachments hands out the live list, so changes made through it need a notify call before
 * they show.
 */
package app.ui.lists;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.evtavia.schedule.android.R;
import com.evtavia.schedule.android.models.Attachment;

import java.util.ArrayList;
import java.util.List;

import listeners.AttachmentItemListener;

/** The attachments of the message being written; tapping an item's cross removes it. */
public class AttachmentAdapter extends RecyclerView.Adapter<AttachmentAdapter.ViewHolder> {
    private final Context context;
    private final AttachmentItemListener listener;
    private final List<Attachment> attachments = new ArrayList<>();

    public AttachmentAdapter(Context context, AttachmentItemListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public List<Attachment> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<Attachment> newAttachments) {
        // The list is cleared and then filled again, so later changes to the caller's list don't
        // reach the adapter.
        attachments.clear();
        attachments.addAll(newAttachments);
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_attachment, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Glide.with(context).load(attachments.get(position).getUri()).into(holder.image);
    }

    @Override
    public int getItemCount() {
        return attachments.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;

        ViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.image);
            view.findViewById(R.id.delete).setOnClickListener(v -> {
                int position = getBindingAdapterPosition();
                // A tap can arrive while the row is being removed or laid out again; without a
                // position there is nothing to delete.
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                attachments.remove(position);
                notifyItemRemoved(position);
                // This runs after the removal, so the listener sees the shortened list, and the
                // position now points at the next item, if there is one.
                listener.onItemClick(position);
            });
        }
    }
}
