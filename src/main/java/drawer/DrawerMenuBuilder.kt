/*
 * Builds the navigation drawer's list. DrawerMenuBuilder finds the RecyclerView inside the
 * navigation view, attaches a DrawerAdapter and submits the rows; taps go to the listener set
 * beforehand. Call setItemListener before build, because build hands the listener to the adapter
 * once. Call build before refresh, because refresh uses the adapter that build creates.
 */
package drawer

import android.app.Activity
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.AdsApplication
import app.messaging.sms.Prefs
import com.evtavia.schedule.android.R

object NavigationDrawer {
    /** Told the id of the drawer item tapped. */
    fun interface DrawerListener {
        /**
         * A fun interface, so a lambda taking the tapped id can be passed.
         */
        fun onItemClicked(id: Int)
    }
}

/**
 * Fills the drawer's list with the 12 items (ids 0-11, see BaseActivity.onDrawerItemSelected);
 * refresh() re-reads the two switches and drops "remove ads" once ads are removed.
 */
class DrawerMenuBuilder(private val activity: Activity) {
    /**
     * Only narrows the type of DrawerListener; its single method is still onItemClicked.
     */
    fun interface ItemListener : NavigationDrawer.DrawerListener

    private var listener: ItemListener? = null
    /**
     * Set by build. Calling refresh before build throws UninitializedPropertyAccessException.
     */
    private lateinit var adapter: DrawerAdapter

    fun setItemListener(listener: ItemListener): DrawerMenuBuilder = apply { this.listener = listener }

    fun build(): DrawerMenuBuilder = apply {
        // The listener is read only here, so setting it after build does not reach this adapter.
        adapter = DrawerAdapter(listener)
        val list = activity.findViewById<View>(R.id.navigation_view).findViewById<RecyclerView>(R.id.recycler_view)
        list.layoutManager = LinearLayoutManager(activity)
        list.adapter = adapter
        refresh()
    }

    fun refresh() {
        val prefs = Prefs.getInstance()
        // The same divider object fills all three gaps. The item callback matches equal dividers
        // as the same item.
        val divider = DividerDrawerItem(android.R.color.darker_gray)
        val items = mutableListOf<DrawerItem>(
            PrimaryDrawerItem(0, android.R.drawable.ic_menu_edit, activity.getString(R.string.new_message)),
            PrimaryDrawerItem(1, android.R.drawable.ic_menu_recent_history, activity.getString(R.string.scheduled_messages)),
            PrimaryDrawerItem(2, android.R.drawable.ic_menu_save, activity.getString(R.string.backup_restore)),
            PrimaryDrawerItem(3, android.R.drawable.ic_menu_info_details, activity.getString(R.string.statistics)),
            divider,
            PrimaryDrawerItem(4, android.R.drawable.ic_menu_view, activity.getString(R.string.dark_mode), true, prefs.getBoolean("dark_mode_enabled")),
            PrimaryDrawerItem(5, android.R.drawable.ic_menu_camera, activity.getString(R.string.street_mode), true, prefs.getBoolean("street_mode_enabled")),
            divider
        )
        // When ads are removed, id 6 is left out and the other rows keep their ids. Ids 7 to 11
        // stay the same for the click handler, while their positions move up by one.
        if (!AdsApplication.areAdsRemoved()) {
            items += PrimaryDrawerItem(6, android.R.drawable.ic_menu_close_clear_cancel, activity.getString(R.string.remove_ads),
                iconTint = R.color.colorAccent, textColor = R.color.colorAccent)
        }
        items += listOf(
            PrimaryDrawerItem(7, android.R.drawable.ic_menu_more, activity.getString(R.string.more_apps)),
            PrimaryDrawerItem(8, android.R.drawable.ic_menu_preferences, activity.getString(R.string.settings)),
            PrimaryDrawerItem(9, android.R.drawable.ic_lock_lock, activity.getString(R.string.app_lock)),
            divider,
            PrimaryDrawerItem(10, android.R.drawable.ic_menu_share, activity.getString(R.string.invite_title)),
            PrimaryDrawerItem(11, android.R.drawable.star_on, activity.getString(R.string.rate_the_app))
        )
        // Each call rebuilds every row from the current prefs and ad state and passes the whole
        // list, rather than patching a single row.
        adapter.submitList(items)
    }
}
