package com.fenrivo.travel;

import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.ContentServer;

/**
 * The app's start under Robolectric, as a user opens it: storage mounted, TravelApplication and
 * MainMenuActivity from the manifest, the stub server in stubs/ answering for the outside hosts. Prints what the main menu shows. Not a test: run it by name.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

	@Test
	public void start() throws Exception {
		// Started before the activity, so the first start's downloads reach it.
		ContentServer server = ContentServer.start();
		// The menu loads countries only with storage mounted; otherwise it shows a toast instead.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainMenuActivity activity = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		ViewGroup countries = (ViewGroup) activity.findViewById(R.id.downloaded_countries);
		// Either a filled list or a toast, such as a failed download, ends the wait. Wait gives up
		// after 15 s.
		Wait.until(() -> countries.getChildCount() > 0 || ShadowToast.getLatestToast() != null);

		System.out.println("== " + activity.getString(R.string.app_name) + " (" + activity.getApplication().getClass().getSimpleName() + ")");
		print(activity.getWindow().getDecorView().findViewById(android.R.id.content));
		if (ShadowToast.getLatestToast() != null) {
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
		server.stop();
	}

	/**
	 * Prints TextViews, Buttons included, depth first in child order; other leaf views print
	 * nothing.
	 */
	private static void print(View view) {
		if (view instanceof TextView) {
			System.out.println("[" + ((TextView) view).getText() + "]");
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
