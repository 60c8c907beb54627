package com.meldevo.yumm;

import android.app.Activity;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;

public class Ads {

	/**
	 * Puts a banner for adUnitId into the container found by containerId and asks it for an ad.
	 */
	public static AdView createAdBanner(Activity activity, int containerId, String adUnitId) {
		AdView adView = new AdView(activity);
		adView.setAdUnitId(adUnitId);
		((ViewGroup) activity.findViewById(containerId)).addView(adView);
		adView.loadAd();
		return adView;
	}
}
