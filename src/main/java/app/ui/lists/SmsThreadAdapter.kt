/*
 * Shows SMS threads in a RecyclerView with native ads mixed in. Both submitSms and reloadSmsCopies
 * feed the overridden submitList, which inserts ads into the list before ListAdapter diffs it with
 * SmsDiffCallback and then calls listUpdateListener.onDiffComplete. getItemViewType picks a layout
 * resource ID by item type, onCreateViewHolder builds the matching holder, and onBindViewHolder
 * casts the item to match. Selection state lives in selectedThreads and selectionMode, and
 * reloadSmsCopies resets both.
 */
package app.ui.lists

import android.content.res.ColorStateList
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import app.AdsApplication
import app.databinding.ItemSmsThreadBinding
import app.databinding.NativeAdBinding
import app.messaging.sms.NativeAdViewHolder
import app.messaging.sms.SmsDiffCallback
import listeners.AttachmentItemListener
import listeners.ListUpdateListener
import com.google.android.gms.ads.nativead.NativeAd
import com.evtavia.schedule.android.R
import com.evtavia.schedule.android.models.Message

class SmsThreadAdapter(
    private val listUpdateListener: ListUpdateListener,
    private val clickListener: AttachmentItemListener
) :
    ListAdapter<Any, ViewHolder>(SmsDiffCallback.create()) {
    /**
     * Filled by addSelected and removeSelected, and emptied only by reloadSmsCopies.
     */
    val selectedThreads = mutableListOf<Message>()

    inner class SmsViewHolder(private val binding: ItemSmsThreadBinding) :
        ViewHolder(binding.root) {

        // Holders are recycled, so every branch sets each view's visibility, text and tint
        // explicitly; otherwise one thread's state would leak into another's row.
        fun bindSms(sms: Message) {
            with(binding) {
                if (sms.isFlagged) {
                    // INVISIBLE rather than GONE keeps the avatar's space, so the row layout does
                    // not shift while the selection mark shows.
                    image.visibility = View.INVISIBLE
                    selection.visibility = View.VISIBLE
                } else {
                    image.visibility = View.VISIBLE
                    selection.visibility = View.GONE
                    // Clears any tint left by an earlier placeholder bind, so a real photo is not
                    // drawn tinted.
                    ImageViewCompat.setImageTintList(image, null)
                    val photo = sms.contact.circularAvatar
                    if (photo != null) {
                        image.setImageBitmap(photo)
                    } else {
                        // No contact photo: show the placeholder tinted with the contact color
                        image.setImageResource(R.drawable.ic_account)
                        // A color of 0 leaves the placeholder untinted, because the tint was
                        // already cleared above.
                        if (sms.contact.color != 0) {
                            ImageViewCompat.setImageTintList(
                                image,
                                ColorStateList.valueOf(sms.contact.color)
                            )
                        }
                    }
                }
                body.typeface = if (sms.isRead) Typeface.DEFAULT else Typeface.DEFAULT_BOLD
                if (sms.contact.isMuted) {
                    mute.visibility = View.VISIBLE
                } else {
                    mute.visibility = View.GONE
                }
                name.text = sms.contactName
                if (sms.attachments.isNotEmpty()) {
                    attachment.visibility = View.VISIBLE
                    // An attachment-only message with an empty body shows the attachment string
                    // instead of a blank line.
                    body.text = if (sms.body.isEmpty()) {
                        itemView.context.getString(R.string.attachment)
                    } else {
                        sms.body
                    }
                } else {
                    attachment.visibility = View.GONE
                    body.text = sms.body
                }
                date.text = Message.formatTimestampDetailed(sms.date, false, true)
                // adapterPosition is read when the click happens, so the listener gets the row's
                // current index in the mixed list, which counts any ads before it. Returning true
                // consumes the long press, so no normal click follows it.
                itemView.setOnLongClickListener {
                    clickListener.onItemLongClick(adapterPosition)
                    true
                }
                itemView.setOnClickListener {
                    clickListener.onItemClick(adapterPosition)
                }
            }
        }
    }


    fun submitSms(items: List<Message>) {
        // Create a copy to ensure DiffUtil sees a new list instance
        val copy = items.toMutableList<Any>()
        // Inject native ads into the list
        submitList(copy)


    }

    override fun submitList(list: MutableList<Any>?) {
        list?.let {
            // Ads stay in the loaded list after they are removed, so they are not injected then.
            val ads = if (AdsApplication.areAdsRemoved()) emptyList() else AdsApplication.getInstance().getNativeAds()
            var adsLeft: Int =
                ads.size
            if (adsLeft > 0) {
                // Native ads go in at the 3rd and 9th positions, taken from the end of the ad list
                for (i in 0..it.size) {
                    if ((i + 1 == 3 || i + 1 == 9) && adsLeft > 0) {
                        adsLeft -= 1
                        val nativeAd = ads[adsLeft]
                        it.add(i, nativeAd)
                    }

                }
            }

        }
        // A null list skips ad insertion and clears the adapter. The callback runs only after the
        // diff result is applied.
        super.submitList(list) { listUpdateListener.onDiffComplete() }

    }

    /**
     * The layout resource ID is the view type, so onCreateViewHolder compares against the same
     * IDs.
     */
    override fun getItemViewType(position: Int): Int {
        val item = getItem(position)
        return when (item) {
            is NativeAd -> R.layout.native_ad
            else -> R.layout.item_sms_thread
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ViewHolder {
        return if (viewType == R.layout.native_ad) {
            val nativeAdBinding: NativeAdBinding =
                NativeAdBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            NativeAdViewHolder(
                nativeAdBinding
            )
        } else {
            val itemBinding: ItemSmsThreadBinding =
                ItemSmsThreadBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            SmsViewHolder(
                itemBinding
            )
        }
    }


    override fun onBindViewHolder(
        holder: ViewHolder,
        position: Int
    ) {
        if (holder is NativeAdViewHolder) {
            val item = getItem(position)
            // Under the insertion above, the flag is false for the ad at index 2 and true for the
            // one at index 8.
            holder.bindAd(item as NativeAd, position > 3)

        } else if (holder is SmsViewHolder) {
            val item = getItem(position)
            holder.bindSms(item as Message)
        }
    }

    fun addSelected(sms: Message) {
        selectedThreads.add(sms)
    }

    fun removeSelected(sms: Message) {
        selectedThreads.remove(sms)

    }
    /**
     * Keeps only Message items, so the old ads are dropped before submitList inserts ads again.
     * Each message is copied so the diff sees new instances.
     */
    fun reloadSmsCopies() {
        selectionMode = false
        selectedThreads.clear()
        val copies = mutableListOf<Any>()
        currentList.forEach {
            if (it is Message) {
                copies.add(it.copy())
            }
        }
        submitList(copies)
    }

    /**
     * Only reloadSmsCopies resets this in the code here.
     */
    var selectionMode = false

}
