/*
 * Stand-in for the ad service's banner view, which can't be had here. It shows a plain
 * banner-sized strip and loads nothing from anywhere.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

public class AdView extends View {

	private String adUnitId;

	public AdView(Context context) {
		super(context);
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				(int) (50 * context.getResources().getDisplayMetrics().density)));
		setBackgroundColor(Color.DKGRAY);
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	/** Nothing to load: the strip stays as it is. */
	public void loadAd() {
	}

	/**
	 * Empty here; the SDK banner pauses refreshing ads.
	 */
	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
		if (getParent() != null) {
			((ViewGroup) getParent()).removeView(this);
		}
	}
}
