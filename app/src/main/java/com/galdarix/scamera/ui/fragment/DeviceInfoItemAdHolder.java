/*
 * Fills a list row from a native ad. The constructor passes the ad row layout to ViewerItemHolder
 * and keeps its NativeAdView. updateFromItem registers each asset view, fills it from the ad,
 * shows or hides it depending on whether that asset exists, and only then hands the ad to the
 * view. Any exception while filling is printed and swallowed, so the row can be left partly
 * filled. updateState does nothing.
 */
package com.galdarix.scamera.ui.fragment;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.galdarix.scamera.R;
import com.galdarix.scamera.ui.fragment.item.AdItem;
import com.galdarix.scamera.ui.fragment.item.BaseItem;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

/**
 * Fills one list row from the native ad held by an AdItem.
 */
public class DeviceInfoItemAdHolder extends ViewerItemHolder {

    /**
     * The one ad view in this row; it is looked up once and reused for every AdItem bound to this
     * holder.
     */
    private final NativeAdView nativeAdView;

    public DeviceInfoItemAdHolder(ViewerItemBuilder itemBuilder, ViewGroup parent) {
        super(itemBuilder, R.layout.item_viewer_ad, parent);
        // Looked up under itemView, so the layout passed to super must contain this id. Otherwise
        // the field is null, and the first call in updateFromItem throws inside the try, where it
        // is only printed.
        nativeAdView = itemView.findViewById(R.id.unifiednative_adview_close);
    }

    @Override
    public void updateFromItem(BaseItem baseItem) {
        // The cast assumes only AdItem rows reach this holder; any other BaseItem throws
        // ClassCastException here, outside the try.
        AdItem adItem = (AdItem) baseItem;
        // With no ad loaded the row keeps whatever it showed before.
        if (adItem.nativeAd == null)
            return;

        try {
            // Asset views are registered before setNativeAd is called at the end, so the SDK sees
            // every view it tracks.
            nativeAdView.setMediaView(nativeAdView.findViewById(R.id.ad_media));
            nativeAdView.setHeadlineView(nativeAdView.findViewById(R.id.ad_headline));
            nativeAdView.setBodyView(nativeAdView.findViewById(R.id.ad_body));
            nativeAdView.setCallToActionView(nativeAdView.findViewById(R.id.ad_call_to_action));
            nativeAdView.setIconView(nativeAdView.findViewById(R.id.ad_app_icon));
            nativeAdView.setPriceView(nativeAdView.findViewById(R.id.ad_price));
            nativeAdView.setStarRatingView(nativeAdView.findViewById(R.id.ad_stars));
            nativeAdView.setStoreView(nativeAdView.findViewById(R.id.ad_store));
            // Each lookup searches nativeAdView rather than itemView, so every asset id must sit
            // inside the ad view.
            nativeAdView.setAdvertiserView(nativeAdView.findViewById(R.id.ad_advertiser));

            ((TextView) nativeAdView.getHeadlineView()).setText(adItem.nativeAd.getHeadline());
            // Headline and media are filled without the null checks that the optional assets below
            // get.
            nativeAdView.getMediaView().setMediaContent(adItem.nativeAd.getMediaContent());

            String body = adItem.nativeAd.getBody();
            // A missing text asset is made INVISIBLE so the layout keeps its space; only the icon
            // below uses GONE and collapses.
            if (body == null) {
                nativeAdView.getBodyView().setVisibility(View.INVISIBLE);
            } else {
                nativeAdView.getBodyView().setVisibility(View.VISIBLE);
                ((TextView) nativeAdView.getBodyView()).setText(adItem.nativeAd.getBody());
            }

            String cta = adItem.nativeAd.getCallToAction();
            if (cta == null) {
                nativeAdView.getCallToActionView().setVisibility(View.INVISIBLE);
            } else {
                nativeAdView.getCallToActionView().setVisibility(View.VISIBLE);
                ((Button) nativeAdView.getCallToActionView()).setText(adItem.nativeAd.getCallToAction());
            }

            // A missing icon collapses its slot; when present the drawable is set before the view
            // is shown.
            NativeAd.Image icon = adItem.nativeAd.getIcon();
            if (icon == null) {
                nativeAdView.getIconView().setVisibility(View.GONE);
            } else {
                ((ImageView) nativeAdView.getIconView()).setImageDrawable(adItem.nativeAd.getIcon().getDrawable());
                nativeAdView.getIconView().setVisibility(View.VISIBLE);
            }

            String price = adItem.nativeAd.getPrice();
            if (price == null) {
                nativeAdView.getPriceView().setVisibility(View.INVISIBLE);
            } else {
                nativeAdView.getPriceView().setVisibility(View.VISIBLE);
                ((TextView) nativeAdView.getPriceView()).setText(adItem.nativeAd.getPrice());
            }

            String store = adItem.nativeAd.getStore();
            if (store == null) {
                nativeAdView.getStoreView().setVisibility(View.INVISIBLE);
            } else {
                nativeAdView.getStoreView().setVisibility(View.VISIBLE);
                ((TextView) nativeAdView.getStoreView()).setText(adItem.nativeAd.getStore());
            }

            // The rating is a boxed Double, so null means the ad has none. floatValue narrows it
            // for the RatingBar, for example 4.5 becomes 4.5f.
            Double rating = adItem.nativeAd.getStarRating();
            if (rating == null) {
                nativeAdView.getStarRatingView().setVisibility(View.INVISIBLE);
            } else {
                ((RatingBar) nativeAdView.getStarRatingView()).setRating(adItem.nativeAd.getStarRating().floatValue());
                nativeAdView.getStarRatingView().setVisibility(View.VISIBLE);
            }

            String adv = adItem.nativeAd.getAdvertiser();
            if (adv == null) {
                nativeAdView.getAdvertiserView().setVisibility(View.INVISIBLE);
            } else {
                ((TextView) nativeAdView.getAdvertiserView()).setText(adItem.nativeAd.getAdvertiser());
                nativeAdView.getAdvertiserView().setVisibility(View.VISIBLE);
            }

            // Called last, after every asset view has been filled.
            nativeAdView.setNativeAd(adItem.nativeAd);
        } catch (Exception e) {
            // After a failure, views filled before it keep their new values, and setNativeAd is
            // never reached for this ad.
            e.printStackTrace();
        }
    }

    /**
     * Left empty, so a state change on an ad row leaves its views as they are; only updateFromItem
     * redraws them.
     */
    @Override
    public void updateState(BaseItem newItem) {
    }
}
