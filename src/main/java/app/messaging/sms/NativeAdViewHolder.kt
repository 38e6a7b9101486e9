/*
 * Fills one recycled list row with a native ad's assets. The constructor registers each asset view
 * with the NativeAdView once. `bindAd` then writes the headline, body, icon, call-to-action and
 * main image into those views and hides any view whose asset is missing. Last, it attaches the ad
 * object to the view.
 */
package app.messaging.sms

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.databinding.NativeAdBinding
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView

class NativeAdViewHolder(binding: NativeAdBinding) : RecyclerView.ViewHolder(binding.root) {

    private val adView: NativeAdView = binding.root

    init {
        // These assignments tell the NativeAdView which child view holds each asset, so the
        // `adView.*View` getters in `bindAd` return these views. They are made once per holder,
        // because the view bindings do not change when the holder is reused for another ad.
        adView.adChoicesView = binding.content.adChoices

        adView.iconView = binding.content.adIcon
        adView.headlineView = binding.content.adHeadline
        adView.bodyView = binding.content.adBody
        adView.starRatingView = binding.content.adRatingBar
        adView.callToActionView = binding.content.adButton
        adView.imageView = binding.content.adImage
    }

    /**
     * This method sets the text, images and the native ad asset into the ad
     * view.
     */
    fun bindAd(nativeAd: NativeAd, useImages: Boolean) {
        (adView.headlineView as TextView).text = nativeAd.headline
        (adView.bodyView as TextView).text = nativeAd.body

        // Without an icon asset, the media content's main image is shown instead.
        val iconImage = nativeAd.icon
        val icon = if (iconImage == null) nativeAd.mediaContent?.mainImage else iconImage.drawable

        // The drawable is also set when it is null, so a reused row does not keep the icon of the
        // ad it showed before.
        if (icon == null) {
            (adView.iconView as ImageView).visibility = View.GONE
        } else {
            (adView.iconView as ImageView).visibility = View.VISIBLE
        }
        (adView.iconView as ImageView).setImageDrawable(icon)

        // A missing call-to-action hides the button. Its old text is left as it was, but the
        // button is not visible.
        if (nativeAd.callToAction == null) {
            (adView.callToActionView as Button).visibility = View.GONE
        } else {
            (adView.callToActionView as Button).visibility = View.VISIBLE
            (adView.callToActionView as Button).text = nativeAd.callToAction
        }

        // The main image comes from the first entry of `images`, or from the media content when
        // that list is empty. When `useImages` is false it is always null, so the image view is
        // hidden.
        val mainImage = if (useImages) {
            val images = nativeAd.images
            if (images.isNotEmpty()) {
                images[0].drawable
            } else {
                nativeAd.mediaContent?.mainImage
            }
        } else {
            null
        }

        if (mainImage == null) {
            (adView.imageView as ImageView).visibility = View.GONE
        } else {
            (adView.imageView as ImageView).visibility = View.VISIBLE
        }
        (adView.imageView as ImageView).setImageDrawable(mainImage)

        // Attaching the ad comes after all assets are filled in.
        adView.setNativeAd(nativeAd)
    }
}
