package com.fenrivo.travel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.os.Environment;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainMenuActivityTest {

	@Before
	public void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@Test
	public void startWithoutServerCopiesWorldMapAndShowsDownloadToast() {
		MainMenuActivity activity = Robolectric.buildActivity(MainMenuActivity.class).setup().get();

		assertTrue(new File(Helper.getAppDir(), "world.map").length() > 0);
		Wait.until(() -> ShadowToast.getLatestToast() != null);
		assertEquals("Can't download required files. Check your internet connection.",
				ShadowToast.getTextOfLatestToast());
		assertEquals(0, ((LinearLayout) activity.findViewById(R.id.downloaded_countries)).getChildCount());
	}

	@Test
	public void aboutButtonOpensAboutDialog() {
		MainMenuActivity activity = Robolectric.buildActivity(MainMenuActivity.class).setup().get();

		((Button) activity.findViewById(R.id.about_button)).performClick();

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
	}

	@Test
	public void downloadsButtonAsksForSystemDownloadsView() {
		MainMenuActivity activity = Robolectric.buildActivity(MainMenuActivity.class).setup().get();

		LinearLayout menu = (LinearLayout) activity.findViewById(R.id.about_button).getParent();
		menu.getChildAt(1).performClick();

		assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS,
				shadowOf(activity).getNextStartedActivity().getAction());
	}
}
