/*
 * Holds the drawer's row models and the DiffUtil item callback for comparing them. Two primary
 * rows count as the same row when their ids match, so a changed switch or colour is treated as the
 * same row with new contents. Any other pair, such as two dividers, is matched by data-class
 * equality.
 */
package drawer

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.recyclerview.widget.DiffUtil

/** A row of the navigation drawer; viewType 0 is a primary item, 1 a divider. */
sealed class DrawerItem(val viewType: Int) {
    companion object {
        fun diffCallback() = object : DiffUtil.ItemCallback<DrawerItem>() {
            override fun areItemsTheSame(oldItem: DrawerItem, newItem: DrawerItem) =
                if (oldItem is PrimaryDrawerItem && newItem is PrimaryDrawerItem) oldItem.id == newItem.id
                else oldItem == newItem

            // Data-class equality covers every constructor field, so any change of text, switch
            // state, icon or colour marks the contents as changed.
            override fun areContentsTheSame(oldItem: DrawerItem, newItem: DrawerItem) = oldItem == newItem
        }
    }
}

/** Colours and the additional icon are resource ids; 0 leaves the row's default. */
data class PrimaryDrawerItem(
    val id: Int,
    @DrawableRes val icon: Int,
    val text: String,
    val isSwitchVisible: Boolean = false,
    val isSwitchChecked: Boolean = false,
    @ColorRes val iconTint: Int = 0,
    @ColorRes val textColor: Int = 0,
    @ColorRes val backgroundColor: Int = 0,
    @DrawableRes val additionalIconRes: Int = 0
) : DrawerItem(0)

data class DividerDrawerItem(@ColorRes val color: Int) : DrawerItem(1)
