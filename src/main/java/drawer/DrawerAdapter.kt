/*
 * Shows navigation drawer entries in a RecyclerView, with ListAdapter and DrawerItem.diffCallback
 * working out the list changes. Each item's viewType picks its row: onCreateViewHolder inflates a
 * primary row for 0 and a divider row for any other value. onBindViewHolder then casts the item to
 * the subclass that matches the holder. Clicks on a primary row or its switch report the item's id
 * to the optional listener.
 */
package drawer

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.databinding.DrawerItemDividerBinding
import app.databinding.DrawerItemPrimaryBinding

class DrawerAdapter(
    private val listener: NavigationDrawer.DrawerListener?
) : ListAdapter<DrawerItem, DrawerAdapter.DrawerViewHolder>(DrawerItem.diffCallback()) {

    abstract inner class DrawerViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    }

    /**
     * Items with viewType 0 must be PrimaryDrawerItem and all others DividerDrawerItem, or the
     * casts in onBindViewHolder throw ClassCastException.
     */
    override fun getItemViewType(position: Int): Int {
        return getItem(position).viewType
    }

    /**
     * The holder's class was picked from the same viewType, so the item at this position matches
     * the cast.
     */
    override fun onBindViewHolder(holder: DrawerViewHolder, position: Int) {
        when (holder) {
            is PrimaryItemViewHolder -> {
                holder.bind(getItem(position) as PrimaryDrawerItem)
            }
            is DividerViewHolder -> {
                holder.bind(getItem(position) as DividerDrawerItem)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DrawerViewHolder {
        // View type 0 is a primary item, anything else a divider
        return if (viewType == 0) {
            PrimaryItemViewHolder(
                DrawerItemPrimaryBinding.inflate(
                    LayoutInflater.from(parent.context), parent, false
                )
            )
        } else {
            DividerViewHolder(
                DrawerItemDividerBinding.inflate(
                    LayoutInflater.from(parent.context), parent, false
                )
            )
        }
    }

    inner class PrimaryItemViewHolder(
        private val binding: DrawerItemPrimaryBinding
    ) : DrawerViewHolder(binding.root) {
        private val context = binding.root.context
        // The layout's own colours, given back to a reused row whose item sets none
        private val defaultTextColors = binding.text.textColors
        private val defaultBackground = binding.background.background

        fun bind(item: PrimaryDrawerItem) {
            binding.icon.setImageResource(item.icon)
            // A value of 0 means no colour resource. The filter is cleared explicitly because a
            // recycled row would otherwise keep the previous item's tint.
            if (item.iconTint != 0) {
                binding.icon.setColorFilter(ContextCompat.getColor(context, item.iconTint))
            } else {
                binding.icon.clearColorFilter()
            }
            binding.text.setText(item.text)
            if (item.textColor != 0) {
                binding.text.setTextColor(ContextCompat.getColor(context, item.textColor))
            } else {
                binding.text.setTextColor(defaultTextColors)
            }
            // Visibility is set first and then read back to decide whether to load the image. A
            // hidden icon keeps its old drawable but is GONE.
            binding.additionalIcon.visibility = if (item.additionalIconRes != 0) View.VISIBLE else View.GONE
            if (binding.additionalIcon.visibility == View.VISIBLE) {
                binding.additionalIcon.setImageResource(item.additionalIconRes)
            }
            // A recycled row gets the layout's own background back when the item sets no colour,
            // so a colour from an earlier item does not carry over.
            if (item.backgroundColor != 0) {
                binding.background.setBackgroundColor(ContextCompat.getColor(context, item.backgroundColor))
            } else {
                binding.background.background = defaultBackground
            }
            binding.itemSwitch.visibility = if (item.isSwitchVisible) View.VISIBLE else View.GONE
            // Set on every bind so a reused switch does not show the previous item's state.
            binding.itemSwitch.isChecked = item.isSwitchChecked
            // Listeners are replaced on every bind, so a reused row reports its current item's id.
            // The switch and the row report the same id, and the listener tells them apart.
            binding.itemSwitch.setOnClickListener {
                listener?.onItemClicked(item.id)
            }
            binding.root.setOnClickListener { _ ->
                listener?.onItemClicked(item.id)
            }
        }
    }

    inner class DividerViewHolder(
        private val binding: DrawerItemDividerBinding
    ) : DrawerViewHolder(binding.root) {
        /**
         * Unlike primary rows, there is no zero check here, so item.color must be a valid colour
         * resource.
         */
        fun bind(item: DividerDrawerItem) {
            binding.divider.setBackgroundColor(
                ContextCompat.getColor(binding.root.context, item.color)
            )
        }
    }

}
