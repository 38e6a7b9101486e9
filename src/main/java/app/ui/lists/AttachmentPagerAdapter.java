/*
 * ViewPager adapter that builds one ImageView per page on demand, loads the attachment's image
 * through Glide and fits it whole. The view itself is returned as the page key. That is why
 * isViewFromObject compares by identity and destroyItem can remove the object directly. Counts and
 * images come from the caller's list, so a change to that list needs notifyDataSetChanged.
 */
package app.ui.lists;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.evtavia.schedule.android.models.Attachment;

import java.util.List;

/** One full-screen image page per attachment. */
public class AttachmentPagerAdapter extends PagerAdapter {
    private final Context context;
    private final List<Attachment> attachments;

    public AttachmentPagerAdapter(Context context, List<Attachment> attachments) {
        this.context = context;
        this.attachments = attachments;
    }

    @Override
    public int getCount() {
        return attachments.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        Glide.with(context).load(attachments.get(position).getUri()).into(image);
        container.addView(image, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return image;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
