/*
 * ViewPager adapter that creates one full-size ImageView per page and loads the attempt's photo
 * file into it through Glide. The returned view serves as its own page key, so isViewFromObject
 * compares by identity and destroyItem removes that view. Counts come straight from the caller's
 * list, so changes to that list need notifyDataSetChanged.
 */
package app.ui.lists;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.evtavia.schedule.android.models.PinAttempt;

import java.util.List;

/** One page per intruder photo, fitted to the screen. */
public class PinAttemptPagerAdapter extends PagerAdapter {

    private final Context context;
    private final List<PinAttempt> attempts;

    public PinAttemptPagerAdapter(Context context, List<PinAttempt> attempts) {
        this.context = context;
        this.attempts = attempts;
    }

    @Override
    public int getCount() {
        return attempts.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        Glide.with(context).load(attempts.get(position).getFile()).into(image);
        container.addView(image, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return image;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
