/*
 * Grid adapter over the caller's list of PIN attempts, each shown with its photo file and code
 * text, plus a set of selected attempts and a selection-mode flag. A long press outside selection
 * mode turns the mode on and selects that item; inside the mode, both taps and long presses
 * toggle. deleteSelected removes the chosen files and entries from the shared list and writes what
 * remains to preferences under pin_attempts. Only clearSelection turns selection mode off, even
 * when the last item is deselected.
 */
package app.ui.lists;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.evtavia.schedule.android.R;
import com.evtavia.schedule.android.models.PinAttempt;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;

import app.messaging.sms.Prefs;
import listeners.AttachmentItemListener;

/**
 * Grid of intruder photos with the code typed. A long press starts the selection mode, in which
 * taps toggle the selection; the listener hears of each change after it is applied.
 */
public class PinAttemptAdapter extends RecyclerView.Adapter<PinAttemptAdapter.Holder> {

    private final Context context;
    private final List<PinAttempt> items;
    private final AttachmentItemListener listener;
    /**
     * Insertion order is kept, so getSelectedItems returns attempts in the order they were picked;
     * membership follows PinAttempt's equals and hashCode.
     */
    private final Set<PinAttempt> selected = new LinkedHashSet<>();
    private boolean selectionMode;

    public PinAttemptAdapter(Context context, List<PinAttempt> items, AttachmentItemListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    public List<PinAttempt> getSelectedItems() {
        // Returns a copy, so callers can iterate over it while the selection changes.
        return new ArrayList<>(selected);
    }

    public void clearSelection() {
        selectionMode = false;
        selected.clear();
        notifyDataSetChanged();
    }

    /** Deletes the selected photos and keeps the remaining attempts as the stored list. */
    public void deleteSelected() {
        // Entries are removed from the list passed to the constructor, so its owner sees the
        // deletions too.
        for (PinAttempt attempt : selected) {
            attempt.getFile().delete();
            items.remove(attempt);
        }
        selected.clear();
        // This write comes after the loop. On a JSONException the files and in-memory entries are
        // already gone, and the stored value keeps its previous content.
        try {
            Prefs.getInstance().putJsonArray("pin_attempts", PinAttempt.toJsonArray(items));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        notifyDataSetChanged();
    }

    private void toggle(int position) {
        PinAttempt attempt = items.get(position);
        // remove returns false when the attempt wasn't selected, so one call toggles it; with A
        // and B selected, toggling A leaves only B.
        if (!selected.remove(attempt)) {
            selected.add(attempt);
        }
        notifyItemChanged(position);
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.item_pin_attempt, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        PinAttempt attempt = items.get(position);
        Glide.with(context).load(attempt.getFile()).centerCrop().into(holder.image);
        holder.code.setText(attempt.getDecodedValue());
        holder.selection.setVisibility(selected.contains(attempt) ? View.VISIBLE : View.GONE);
        // Listeners are set at each bind and read the position at tap time, so they stay correct
        // after rows move.
        holder.itemView.setOnClickListener(v -> {
            int pos = holder.getBindingAdapterPosition();
            // Outside selection mode, a tap changes nothing here and only reaches the listener.
            if (selectionMode) {
                toggle(pos);
            }
            listener.onItemClick(pos);
        });
        holder.itemView.setOnLongClickListener(v -> {
            int pos = holder.getBindingAdapterPosition();
            if (selectionMode) {
                toggle(pos);
                listener.onItemClick(pos);
            } else {
                selectionMode = true;
                toggle(pos);
                listener.onItemLongClick(pos);
            }
            // Returning true consumes the long press, so no normal click follows it.
            return true;
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView code;
        final View selection;

        Holder(View view) {
            super(view);
            image = view.findViewById(R.id.image);
            code = view.findViewById(R.id.text);
            selection = view.findViewById(R.id.selection);
        }
    }
}
