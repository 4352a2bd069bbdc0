/*
 * Robolectric tests of the main menu activity, with external storage mounted unless a test changes
 * it. Tests that need network data start a local ContentServer before building the activity and
 * stop it in finally, so a failed assertion doesn't leave it running. Each test builds the
 * activity with setup(), which drives it to resumed. Files written under the app directory
 * beforehand set the state the activity finds on start. The country list and toasts appear only
 * after background work, so results are polled with Wait.until, which also idles the main looper.
 */
package com.fenrivo.travel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.os.Environment;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class MainMenuActivityTest {

	@Before
	public void mountStorage() {
		// Runs before every test; noExternalStorageShowsToast sets its own state afterwards, which
		// replaces this one.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@Test
	public void startWithoutServerCopiesWorldMapAndShowsDownloadToast() {
		MainMenuActivity activity = Robolectric.buildActivity(MainMenuActivity.class).setup().get();

		// No server is running, yet world.map is already present and non-empty, so it cannot have
		// come from a download.
		assertTrue(new File(Helper.getAppDir(), "world.map").length() > 0);
		// The toast follows a failed background fetch, so it is polled for rather than read at
		// once.
		Wait.until(() -> ShadowToast.getLatestToast() != null);
		assertEquals("Can't download required files. Check your internet connection.",
				ShadowToast.getTextOfLatestToast());
		// With the required files unavailable, the country list stays empty.
		assertEquals(0, ((LinearLayout) activity.findViewById(R.id.downloaded_countries)).getChildCount());
	}

	@Test
	public void configWithDoctypeIsRefused() throws IOException {
		new File(Helper.getAppDir()).mkdirs();
		// The country's name exists only through the entity &n; declared in the DOCTYPE, and the
		// test expects no country row to come from this file.
		Files.write(new File(Helper.getAppDir(), "config.xml").toPath(), ("<!DOCTYPE countries [<!ENTITY n \"Norway\">]>"
				+ "<countries><country name=\"&n;\" size=\"1\" lat=\"61.5\" lon=\"8.9\"/></countries>").getBytes(StandardCharsets.UTF_8));

		MainMenuActivity activity = Robolectric.buildActivity(MainMenuActivity.class).setup().get();

		Wait.until(() -> ShadowToast.getLatestToast() != null);
		assertEquals(0, ((LinearLayout) activity.findViewById(R.id.downloaded_countries)).getChildCount());
	}

	@Test
	public void startListsConfigCountriesWithPlaneOnDownloadedOnes() throws IOException {
		// An empty Iceland.map inside an Iceland folder is enough for the menu to count Iceland as
		// downloaded, so the map's content isn't needed for that check.
		new File(Helper.getAppDir(), "Iceland").mkdirs();
		new File(Helper.getAppDir(), "Iceland/Iceland.map").createNewFile();
		ContentServer server = ContentServer.start();
		try {
			MainMenuActivity activity = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
			LinearLayout countries = (LinearLayout) activity.findViewById(R.id.downloaded_countries);
			// With the server up, the list fills in the background with two countries, Iceland
			// first.
			Wait.until(() -> countries.getChildCount() == 2);

			assertEquals("Iceland \u2708", countryButton(countries, 0).getText().toString());
			assertEquals("Norway", countryButton(countries, 1).getText().toString());
		} finally {
			server.stop();
		}
	}

	@Test
	public void countryDownloadsSitesWhenMissingThenOpensMap() throws IOException {
		ContentServer server = ContentServer.start();
		try {
			MainMenuActivity activity = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
			LinearLayout countries = (LinearLayout) activity.findViewById(R.id.downloaded_countries);
			Wait.until(() -> countries.getChildCount() == 2);

			// Iceland.sites is absent at this point, so the click fetches it before MapActivity
			// starts, and the start has to be polled for.
			countryButton(countries, 0).performClick();
			Wait.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
			Intent intent = shadowOf(activity).getNextStartedActivity();
			assertTrue(new File(Helper.getAppDir(), "Iceland/Iceland.sites").length() > 0);
			assertEquals(MapActivity.class.getName(), intent.getComponent().getClassName());
			assertEquals("Iceland", intent.getStringExtra("country"));
			// The size extra equals the byte length of the Iceland.zip that the server serves.
			assertEquals(new File("stubs/data/maps.example/countries/Iceland.zip").length(), intent.getLongExtra("size", 0));
			// A delta of 0 requires the exact float values to arrive through the intent.
			assertEquals(64.9f, intent.getFloatExtra("lat", 0), 0);
			assertEquals(-18.6f, intent.getFloatExtra("lon", 0), 0);

			// with the .sites present the map starts at once
			countryButton(countries, 0).performClick();
			// Read without waiting: once the .sites file exists, the activity is started within
			// performClick itself.
			assertEquals("Iceland", shadowOf(activity).getNextStartedActivity().getStringExtra("country"));
		} finally {
			server.stop();
		}
	}

	private static Button countryButton(LinearLayout countries, int index) {
		// Each list row is an inflated layout whose Button has the id country_button.
		return (Button) countries.getChildAt(index).findViewById(R.id.country_button);
	}

	@Test
	public void noExternalStorageShowsToast() {
		// This setting comes after the @Before method and overrides the mounted state for this
		// test only.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);

		Robolectric.buildActivity(MainMenuActivity.class).setup();

		assertEquals("No external storage available! Can't load countries.", ShadowToast.getTextOfLatestToast());
		// With no storage, the activity doesn't even create the app directory.
		assertFalse(new File(Helper.getAppDir()).exists());
	}

	@Test
	public void aboutButtonOpensAboutDialog() {
		MainMenuActivity activity = Robolectric.buildActivity(MainMenuActivity.class).setup().get();

		((Button) activity.findViewById(R.id.about_button)).performClick();

		// isShowing shows that the click displayed the dialog rather than only building it.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
	}

	@Test
	public void downloadsButtonAsksForSystemDownloadsView() {
		MainMenuActivity activity = Robolectric.buildActivity(MainMenuActivity.class).setup().get();

		// The downloads button is found by position, as the second child of the layout that holds
		// the about button, so reordering that layout breaks this test.
		LinearLayout menu = (LinearLayout) activity.findViewById(R.id.about_button).getParent();
		menu.getChildAt(1).performClick();

		assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS,
				shadowOf(activity).getNextStartedActivity().getAction());
	}
}
