/*
 * Sends one app-view hit under the start screen name as soon as an instance is constructed, using
 * a tracker built from the token in the string resources.
 */
package com.fenrivo.travel;

import android.app.Activity;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class AndroidNativeAnalytics {
	
    private static final String START_TAG = "/start";

	public AndroidNativeAnalytics(Activity activity) {
		GoogleAnalytics gaInstance = GoogleAnalytics.getInstance(activity);
		// Stored hits are dispatched every 30 seconds rather than one by one.
		gaInstance.setLocalDispatchPeriod(30);
		Tracker tracker = gaInstance.newTracker(activity.getString(R.string.analitics_token));
		tracker.setScreenName(START_TAG);
		tracker.send(new HitBuilders.AppViewBuilder().build());
	}
}
