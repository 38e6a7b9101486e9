/*
 * Single-page fragment pager whose page is supplied from outside through firstPage; only the
 * fragment on screen is resumed.
 */
package app.ui.lists

import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import app.screens.SmsListFragment

/** The main screen's pages: the thread list. */
class MainPagerAdapter(fragmentManager: FragmentManager) :
    FragmentPagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    var firstPage: SmsListFragment? = null

    override fun getCount(): Int = 1

    /**
     * This throws if firstPage is still null when the pager needs a new fragment, so firstPage
     * must be set before the adapter is attached.
     */
    override fun getItem(position: Int): Fragment = firstPage!!

    // After a recreation the fragment manager hands back the restored page, not the new one.
    override fun instantiateItem(container: ViewGroup, position: Int): Any =
        super.instantiateItem(container, position).also { firstPage = it as SmsListFragment }
}
