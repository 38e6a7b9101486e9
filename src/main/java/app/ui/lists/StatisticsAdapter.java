/*
 * ListAdapter of per-thread message summaries. Items are matched by thread id, and their contents
 * are compared by part count and contact name. setItems submits a list and, once the diff has been
 * applied, calls the diff listener. Each row shows the contact name, or the phone number when
 * there is no name, plus the count, and passes the tapped position to the click listener.
 */
package app.ui.lists;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.evtavia.schedule.android.R;
import com.evtavia.schedule.android.models.Message;

import java.util.List;

import listeners.AttachmentItemListener;
import listeners.ListUpdateListener;

/** Threads with their message counts; tells the listener when a new list is shown. */
public class StatisticsAdapter extends ListAdapter<Message, StatisticsAdapter.Holder> {

    private static final DiffUtil.ItemCallback<Message> DIFF = new DiffUtil.ItemCallback<Message>() {
        @Override
        public boolean areItemsTheSame(@NonNull Message oldItem, @NonNull Message newItem) {
            return oldItem.getThreadId() == newItem.getThreadId();
        }

        @Override
        public boolean areContentsTheSame(@NonNull Message oldItem, @NonNull Message newItem) {
            // A change in the phone number alone counts as unchanged content and doesn't rebind
            // the row.
            return oldItem.getPartCount() == newItem.getPartCount() && oldItem.getContactName().equals(newItem.getContactName());
        }
    };

    private final ListUpdateListener diffListener;
    private final AttachmentItemListener clickListener;

    public StatisticsAdapter(ListUpdateListener diffListener, AttachmentItemListener clickListener) {
        super(DIFF);
        this.diffListener = diffListener;
        this.clickListener = clickListener;
    }

    public List<Message> getItems() {
        // This is the list as last applied, and ListAdapter hands it out read-only.
        return getCurrentList();
    }

    public void setItems(List<Message> items) {
        // The callback runs after the new list is committed, so the listener sees the updated
        // rows.
        submitList(items, diffListener::onDiffComplete);
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_statistics, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        Message item = getItem(position);
        String name = item.getContactName();
        // isEmpty covers both a null and an empty name.
        holder.name.setText(TextUtils.isEmpty(name) ? item.getPhoneNumber() : name);
        holder.count.setText(String.valueOf(item.getPartCount()));
        holder.itemView.setOnClickListener(v -> clickListener.onItemClick(holder.getBindingAdapterPosition()));
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView name, count;

        Holder(View view) {
            super(view);
            name = view.findViewById(R.id.name);
            count = view.findViewById(R.id.text);
        }
    }
}
