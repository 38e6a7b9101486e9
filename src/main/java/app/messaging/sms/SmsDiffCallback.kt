/*
 * Supplies the DiffUtil callback for a list that mixes Message threads with other items.
 */
package app.messaging.sms

import android.annotation.SuppressLint
import androidx.recyclerview.widget.DiffUtil
import com.evtavia.schedule.android.models.Message

/** Diff of the thread list: threads are matched by item id, native ads by reference. */
object SmsDiffCallback {
    @JvmStatic
    fun create(): DiffUtil.ItemCallback<Any> = object : DiffUtil.ItemCallback<Any>() {
        override fun areItemsTheSame(oldItem: Any, newItem: Any): Boolean =
            if (oldItem is Message && newItem is Message) oldItem.itemId == newItem.itemId else oldItem === newItem

        @SuppressLint("DiffUtilEquals")
        override fun areContentsTheSame(oldItem: Any, newItem: Any): Boolean = oldItem == newItem
    }
}
