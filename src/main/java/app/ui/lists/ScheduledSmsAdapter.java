/*
 * ListAdapter for scheduled messages. setItems submits a new list, the diff from ScheduledSms's
 * callback runs off the main thread, and only the changed rows are rebound. Each row shows the
 * contact's display name, the formatted date and the body, and a tap passes the row's current item
 * to the click listener.
 */
package app.ui.lists;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.evtavia.schedule.android.R;
import com.evtavia.schedule.android.models.Message;
import com.evtavia.schedule.android.models.ScheduledSms;

import java.util.List;

/** Rows of scheduled messages: contact, send date and body; a tap hands the message on. */
public class ScheduledSmsAdapter extends ListAdapter<ScheduledSms, ScheduledSmsAdapter.Holder> {

    public interface ItemClickListener {
        void onItemClick(ScheduledSms item);
    }

    private final ItemClickListener listener;

    public ScheduledSmsAdapter(ItemClickListener listener) {
        super(ScheduledSms.DIFF_CALLBACK);
        this.listener = listener;
    }

    public void setItems(List<ScheduledSms> items) {
        // Updates arrive asynchronously; getItem still returns items from the previous list until
        // the diff has been applied.
        submitList(items);
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_scheduled_sms, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        ScheduledSms item = getItem(position);
        holder.name.setText(item.getContact().getDisplayName());
        holder.date.setText(Message.formatTimestamp(item.getDate()));
        holder.body.setText(item.getBody());
        // The item is looked up at tap time rather than at bind time, so it stays correct after
        // rows shift.
        holder.itemView.setOnClickListener(v -> listener.onItemClick(getItem(holder.getBindingAdapterPosition())));
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView name, date, body;

        Holder(View view) {
            super(view);
            name = view.findViewById(R.id.name);
            date = view.findViewById(R.id.date);
            body = view.findViewById(R.id.body);
        }
    }
}
