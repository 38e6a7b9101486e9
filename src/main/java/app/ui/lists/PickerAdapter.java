/*
 * Grid adapter over its own list of attachments; the selected flag is stored on each Attachment
 * object. The list can be replaced wholesale, or extended at its end with an insert notification
 * that keeps the existing rows. A row tap goes to the listener first, which decides what changes,
 * and the row is redrawn afterwards so the tint matches the attachment's current flag.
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

/** The picker's grid: a preview per attachment, tinted while selected; a tap goes to the listener. */
public class PickerAdapter extends RecyclerView.Adapter<PickerAdapter.Holder> {
    private final Context context;
    private final AttachmentItemListener listener;
    private final List<Attachment> attachments = new ArrayList<>();

    public PickerAdapter(Context context, AttachmentItemListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void replaceAttachments(List<Attachment> list) {
        attachments.clear();
        attachments.addAll(list);
        notifyDataSetChanged();
    }

    public void addAttachments(List<Attachment> list) {
        int start = attachments.size();
        attachments.addAll(list);
        // The inserted range starts at the old size; for example, 12 items plus 6 new ones gives
        // rows 12 to 17, and an empty list notifies a range of zero.
        notifyItemRangeInserted(start, list.size());
    }

    public void deselectAttachment(Attachment attachment) {
        attachment.setSelected(false);
        // The attachment object itself is changed, and its row is found with indexOf, so the
        // lookup follows Attachment's equals and the attachment must be in this list.
        notifyItemChanged(attachments.indexOf(attachment));
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.item_picker, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        Attachment attachment = attachments.get(position);
        Glide.with(context).load(attachment.getUri()).centerCrop().into(holder.image);
        holder.selected.setVisibility(attachment.isSelected() ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return attachments.size();
    }

    class Holder extends RecyclerView.ViewHolder {
        final ImageView image;
        final View selected;

        Holder(View view) {
            super(view);
            image = view.findViewById(R.id.image);
            selected = view.findViewById(R.id.selected);
            view.setOnClickListener(v -> {
                int position = getBindingAdapterPosition();
                if (position == RecyclerView.NO_POSITION) return;
                listener.onItemClick(position);
                // The row is redrawn after the listener, so any change the listener made to the
                // attachment's flag is shown.
                notifyItemChanged(position);
            });
        }
    }
}
