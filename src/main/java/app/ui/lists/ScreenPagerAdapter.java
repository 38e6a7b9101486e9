/*
 * Fragment pager over a list of fragments kept in the order they were added; only the visible
 * fragment is resumed.
 */
package app.ui.lists;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/** Pages made of fragments, added in order before the adapter is set on the pager. */
public class ScreenPagerAdapter extends FragmentPagerAdapter {

    private final List<Fragment> pages = new ArrayList<>();

    public ScreenPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    public void addPage(Fragment page) {
        pages.add(page);
    }

    @Override
    public Fragment getItem(int position) {
        // Called only when the fragment manager has no fragment for that position yet; restored
        // fragments are reused instead.
        return pages.get(position);
    }

    @Override
    public int getCount() {
        return pages.size();
    }
}
