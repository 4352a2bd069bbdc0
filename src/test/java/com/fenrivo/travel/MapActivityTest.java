/*
 * Robolectric tests of the country map screen, using native graphics so that mapsforge can render
 * maps and marker bitmaps. Before each test, the main menu is started against a local
 * ContentServer and Iceland's button is clicked. This copies the world map, downloads
 * Iceland.sites and captures the intent that each test builds MapActivity from. The server is
 * stopped after each test. Assertions read the map view's layer list directly: layer 0 is the base
 * map, told apart by its type or its MapFile's size or bounding box, and the Marker layers are
 * sites and own points.
 */
package com.fenrivo.travel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.android.layer.MyLocationOverlay;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.download.TileDownloadLayer;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.reader.MapFile;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.ContentServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapActivityTest {

	/**
	 * Stopped after each test; a test that stops it part-way must start a new one.
	 */
	private ContentServer server;
	/**
	 * Carries the country, size, lat and lon extras that the menu put into the intent.
	 */
	private Intent mapIntent;
	private final File appDir = new File(Helper.getAppDir());

	/** The main menu's first start (world.map copied), then its Iceland button. */
	@Before
	public void openIcelandFromMainMenu() throws IOException {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		server = ContentServer.start();
		MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		LinearLayout countries = (LinearLayout) menu.findViewById(R.id.downloaded_countries);
		// The country list fills in the background, so the test waits for both rows before
		// clicking.
		Wait.until(() -> countries.getChildCount() == 2);
		countries.getChildAt(0).findViewById(R.id.country_button).performClick();
		// Iceland.sites is downloaded first, so the activity start comes after the click returns.
		Wait.until(() -> shadowOf(menu).peekNextStartedActivity() != null);
		mapIntent = shadowOf(menu).getNextStartedActivity();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void opensWithWorldLayerSiteMarkersByTypeAndOwnPoints() throws IOException {
		// One own point; KML puts longitude first, so this point is at latitude 64.0, longitude
		// -19.5.
		Files.write(new File(appDir, "Iceland/Iceland.kml").toPath(), ("<kml><Placemark><name>Camp</name>"
				+ "<description>tent</description><Point><coordinates>-19.5,64.0</coordinates></Point></Placemark></kml>")
				.getBytes(StandardCharsets.UTF_8));
		MyMapView mapView = mapView(Robolectric.buildActivity(MapActivity.class, mapIntent).setup().get());

		// The map opens at zoom 5, centred on the intent's latitude of 64.9.
		assertEquals(5, mapView.getZoomLevel());
		assertEquals(64.9, mapView.getModel().mapViewPosition.getCenter().latitude, 0.001);
		// The base layer is identified as world.map by comparing its recorded file size with the
		// copied file's length.
		assertEquals(new File(appDir, "world.map").length(), bottomMapFile(mapView).getMapFileInfo().fileSize);
		// Five markers: the four sites from the served Iceland.sites plus the single KML point.
		assertEquals(5, markers(mapView).size());
		// Colours are read from each icon's centre pixel, and each of the four sites has a
		// different one; the blue icon at 64.0,-19.5 belongs to the own point.
		assertEquals(Color.rgb(230, 140, 20), iconColour(markerAt(mapView, 64.2559, -21.1299)));
		assertEquals(Color.rgb(30, 160, 60), iconColour(markerAt(mapView, 64.4, -16.8)));
		assertEquals(Color.rgb(150, 50, 180), iconColour(markerAt(mapView, 64.808, -23.776)));
		assertEquals(Color.rgb(120, 120, 120), iconColour(markerAt(mapView, 64.1417, -21.9266)));
		assertEquals(Color.rgb(30, 90, 220), iconColour(markerAt(mapView, 64.0, -19.5)));
	}

	@Test
	public void zoomSwitchesBetweenWorldOnlineAndCountryLayers() throws IOException {
		ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class, mapIntent).setup();
		MyMapView mapView = mapView(controller.get());

		zoomTo(mapView, 8);
		// At zoom 8, with no Iceland.map on disk, the base layer becomes an online tile download
		// layer.
		assertTrue(mapView.getLayerManager().getLayers().get(0) instanceof TileDownloadLayer);
		zoomTo(mapView, 7);
		// Back at zoom 7, the world map returns; -85.05 is the Web Mercator latitude limit, so the
		// map file covers the whole globe.
		assertEquals(-85.05, bottomMapFile(mapView).boundingBox().minLatitude, 0.01);

		// offline: the country's own map from zoom 8 up
		try (ZipFile zip = new ZipFile("stubs/data/maps.example/countries/Iceland.zip")) {
			// Only the country's .map is extracted from the served zip into the place where the
			// app looks for it.
			Files.copy(zip.getInputStream(zip.getEntry("Iceland/Iceland.map")), new File(appDir, "Iceland/Iceland.map").toPath());
		}
		// The activity is paused and resumed after the copy so that it checks for the map file
		// again before the next zoom.
		controller.pause().resume();
		zoomTo(mapView, 9);
		// From zoom 9, the base map is Iceland's own file, whose bounding box starts at latitude
		// 63.2.
		assertEquals(63.2, bottomMapFile(mapView).boundingBox().minLatitude, 0.01);
	}

	@Test
	public void sitePopupShowsPhotosLogoDescriptionAndComments() throws IOException {
		MapActivity activity = Robolectric.buildActivity(MapActivity.class, mapIntent).setup().get();
		MyMapView mapView = mapView(activity);

		View popup = tap(markerAt(mapView, 64.2559, -21.1299));
		assertEquals("Thingvellir National Park", text(popup, R.id.place_name));
		for (int id : new int[] { R.id.popup_photo1, R.id.popup_photo2, R.id.popup_photo3 }) {
			ImageView photo = (ImageView) popup.findViewById(id);
			// Photos load in the background, so each ImageView is polled until it holds a
			// drawable.
			Wait.until(() -> photo.getDrawable() != null);
		}
		// Loaded photos are also cached on disk under Iceland/photo.
		assertTrue(new File(appDir, "Iceland/photo/thingvellir3.png").exists());
		assertEquals("Photo: sample image, CC0", text(popup, R.id.photo2_license));
		assertEquals(View.VISIBLE, popup.findViewById(R.id.unesco_logo).getVisibility());
		assertTrue(text(popup, R.id.popup_description).startsWith("Site of the Althing"));

		button(popup, "More photos").performClick();
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// "More photos" opens a web search on the site name, with each space encoded as %20.
		assertTrue(browser.getDataString().endsWith("q=Thingvellir%20National%20Park"));

		// Text bytes written over this site's cached photo cannot be decoded as an image; the
		// assertions below record which photo and license views stay visible for this site.
		Files.write(new File(appDir, "Iceland/photo/snaefellsjokull.png").toPath(), "cut off".getBytes(StandardCharsets.UTF_8));
		View mixed = tap(markerAt(mapView, 64.808, -23.776));
		assertEquals(View.GONE, mixed.findViewById(R.id.unesco_logo).getVisibility());
		assertEquals(View.VISIBLE, mixed.findViewById(R.id.popup_photo1).getVisibility());
		assertEquals(View.GONE, mixed.findViewById(R.id.popup_photo2).getVisibility());
		assertEquals(View.GONE, mixed.findViewById(R.id.photo3_license).getVisibility());
	}

	@Test
	public void addedCommentIsPostedAndListedWithStars() throws IOException {
		// Appended to the Iceland.sites downloaded in setup. Each site takes five lines: a
		// numbered name, "lat, lon", then three text lines.
		Files.write(new File(appDir, "Iceland/Iceland.sites").toPath(), "\n5) Geysir & Strokkur\n64.3104, -20.3024\nSouth Iceland\nnatural\nHot springs.\n"
				.getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
		MapActivity activity = Robolectric.buildActivity(MapActivity.class, mapIntent).setup().get();
		Marker site = markerAt(mapView(activity), 64.3104, -20.3024);
		View popup = tap(site);
		button(popup, "Add comment").performClick();
		Dialog commentDialog = ShadowDialog.getLatestDialog();

		((EditText) commentDialog.findViewById(R.id.editNickText)).setText("Ann");
		((EditText) commentDialog.findViewById(R.id.editCommentText)).setText("Blue ice & <caves>");
		button(commentDialog.getWindow().getDecorView(), "Send").performClick();
		// With no rating set, Send is refused locally: a toast appears and nothing reaches the
		// server's comments.txt.
		assertEquals("Fill fields!", ShadowToast.getTextOfLatestToast());
		assertFalse(new File(server.storeDir, "comments.txt").exists());

		((RatingBar) commentDialog.findViewById(R.id.ratingBar)).setRating(4);
		button(commentDialog.getWindow().getDecorView(), "Send").performClick();
		// Once the rating fills the last field, the post runs in the background, so the success
		// toast is polled for; on success the dialog closes.
		Wait.until(() -> "Comment added".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(commentDialog.isShowing());

		View again = tap(site);
		LinearLayout comments = (LinearLayout) again.findViewById(R.id.comments);
		Wait.until(() -> comments.getChildCount() == 1);
		assertEquals("Ann", text(comments, R.id.comment_nick));
		// The & and < characters come back unchanged after the round trip through the server.
		assertEquals("Blue ice & <caves>", text(comments, R.id.comment_text));
		// A rating of 4 gives four child views in comment_rating, one for each star.
		assertEquals(4, ((ViewGroup) comments.findViewById(R.id.comment_rating)).getChildCount());

		// With the server down, the next comment ends in a failure toast, not an exception.
		server.stop();
		button(again, "Add comment").performClick();
		Dialog second = ShadowDialog.getLatestDialog();
		((EditText) second.findViewById(R.id.editNickText)).setText("Bo");
		((EditText) second.findViewById(R.id.editCommentText)).setText("Cold");
		((RatingBar) second.findViewById(R.id.ratingBar)).setRating(2);
		button(second.getWindow().getDecorView(), "Send").performClick();
		Wait.until(() -> "Failed to send comment".equals(ShadowToast.getTextOfLatestToast()));
		// Restarted so that @After has a running server to stop.
		server = ContentServer.start();
	}

	@Test
	public void ownPointsAreAddedSavedTappedAndDeleted() throws IOException {
		ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class, mapIntent).setup();
		MapActivity activity = controller.get();
		MyMapView mapView = mapView(activity);

		activity.onOptionsItemSelected(new RoboMenuItem(R.id.add_point));
		// The menu item only shows a hint; the point itself is placed by a long press.
		assertEquals("Long press on map to add own point", ShadowToast.getTextOfLatestToast());

		Layer base = mapView.getLayerManager().getLayers().get(0);
		// The long press goes to the base layer at index 0, and null screen points are passed, so
		// the point is placed from the LatLong alone.
		base.onLongPress(new LatLong(65.0, -18.0), null, null);
		Dialog nameless = ShadowDialog.getLatestDialog();
		button(nameless.getWindow().getDecorView(), "Add").performClick();
		// Add with an empty name creates nothing, leaving only the four site markers.
		assertEquals(4, markers(mapView).size());

		base.onLongPress(new LatLong(65.5, -17.5), null, null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.addPointName)).setText("Hot spring");
		((EditText) dialog.findViewById(R.id.addPointDescription)).setText("bring a towel");
		button(dialog.getWindow().getDecorView(), "Add").performClick();
		assertFalse(dialog.isShowing());
		assertEquals(5, markers(mapView).size());
		File kml = new File(appDir, "Iceland/Iceland.kml");
		// The named point is written to Iceland.kml as soon as it is added.
		assertTrue(new String(Files.readAllBytes(kml.toPath()), StandardCharsets.UTF_8).contains("Hot spring"));
		// A stop/restart cycle must neither lose nor duplicate the point's marker.
		controller.pause().stop().restart().resume();
		assertEquals(5, markers(mapView).size());

		controller.pause().stop().destroy();
		// A fresh activity reads the point back from Iceland.kml.
		mapView = mapView(Robolectric.buildActivity(MapActivity.class, mapIntent).setup().get());
		View pointView = tap(markerAt(mapView, 65.5, -17.5));
		assertEquals("Hot spring", text(pointView, R.id.my_point_name));
		assertEquals("bring a towel", text(pointView, R.id.my_point_description));

		button(pointView, "Delete").performClick();
		// Delete removes both the marker and the point's entry in the KML file.
		assertEquals(4, markers(mapView).size());
		assertFalse(new String(Files.readAllBytes(kml.toPath()), StandardCharsets.UTF_8).contains("Hot spring"));
	}

	@Test
	public void offlineDataIsDownloadedExtractedUsedAndRemoved() throws IOException {
		MapActivity activity = Robolectric.buildActivity(MapActivity.class, mapIntent).setup().get();
		MyMapView mapView = mapView(activity);
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		// Menu titles end with the package size, formatted by MapActivity.readableFileSize from
		// the intent's size extra, so the test builds the same suffix.
		String size = " (" + MapActivity.readableFileSize(mapIntent.getLongExtra("size", 0)) + ")";

		activity.onOptionsItemSelected(item(menu, "Make available offline" + size));
		// A progress dialog stays up while the download is pending.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		// the system DownloadManager's part: fetch, mark done, broadcast
		DownloadManager downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
		Cursor queued = downloadManager.query(new DownloadManager.Query());
		assertTrue(queued.moveToFirst());
		// The single queued row supplies the id that the completion broadcast must carry for the
		// app to match its own request.
		long id = queued.getLong(queued.getColumnIndex(DownloadManager.COLUMN_ID));
		ShadowDownloadManager.ShadowRequest download = (ShadowDownloadManager.ShadowRequest) Shadow.extract(shadowOf(downloadManager).getRequest(id));
		try (InputStream in = new URL(download.getUri().toString()).openStream()) {
			// The served zip is written to the destination the app requested, Iceland.zip in the
			// app directory.
			Files.copy(in, new File(download.getDestination().getPath()).toPath());
		}
		download.setStatus(DownloadManager.STATUS_SUCCESSFUL);
		activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		// Extraction ends by deleting the zip, so the zip's absence shows that unpacking has
		// finished.
		Wait.until(() -> !new File(appDir, "Iceland.zip").exists());

		assertTrue(new File(appDir, "Iceland/Iceland.map").exists());
		assertTrue(new File(appDir, "Iceland/photo/vatnajokull.png").exists());
		zoomTo(mapView, 8);
		// At zoom 8 the base layer is now Iceland's own map, where online tiles were used before.
		assertEquals(63.2, bottomMapFile(mapView).boundingBox().minLatitude, 0.01);

		activity.onOptionsItemSelected(item(menu, "Remove offline data" + size));
		assertFalse(new File(appDir, "Iceland/Iceland.map").exists());
		assertFalse(new File(appDir, "Iceland/photo/vatnajokull.png").exists());
		// Removing the data deletes the map and the photos, and the base layer falls back to
		// online tiles.
		assertTrue(mapView.getLayerManager().getLayers().get(0) instanceof TileDownloadLayer);
		// item() throws if no title matches, so this checks that the menu offers the download
		// again.
		item(menu, "Make available offline" + size);
	}

	/** DownloadManager when the user cancels the download from its notification at once: its row is gone. */
	@Implements(DownloadManager.class)
	public static class CancelledDownloads extends ShadowDownloadManager {
		@Implementation
		@Override
		protected long enqueue(DownloadManager.Request request) {
			long id = super.enqueue(request);
			// The app's later query for this id finds no row, and the test below expects it to
			// close the progress dialog.
			remove(id);
			return id;
		}
	}

	@Test
	@Config(shadows = CancelledDownloads.class)
	public void cancelledDownloadClosesProgressDialog() {
		MapActivity activity = Robolectric.buildActivity(MapActivity.class, mapIntent).setup().get();
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);

		activity.onOptionsItemSelected(item(menu, "Make available offline ("
				+ MapActivity.readableFileSize(mapIntent.getLongExtra("size", 0)) + ")"));
		Dialog progress = ShadowDialog.getLatestDialog();
		// Polled, because the missing row is noticed after the click returns.
		Wait.until(() -> !progress.isShowing());
	}

	@Test
	public void corruptZipIsDeletedWhenMapOpens() throws IOException {
		// A file named like the offline zip but not a zip archive.
		Files.write(new File(appDir, "Iceland.zip").toPath(), "not a zip".getBytes(StandardCharsets.UTF_8));

		Robolectric.buildActivity(MapActivity.class, mapIntent).setup();

		// Opening the map alone triggers the check: a toast appears and the bad file is deleted.
		assertEquals("File corrupted. Please download it again.", ShadowToast.getTextOfLatestToast());
		assertFalse(new File(appDir, "Iceland.zip").exists());
	}

	@Test
	public void myPositionIsShownFollowedAndHidden() {
		MapActivity activity = Robolectric.buildActivity(MapActivity.class, mapIntent).setup().get();
		MyMapView mapView = mapView(activity);
		LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// With GPS enabled and a last known fix, the position can be shown at once, without
		// waiting for an update.
		shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(64.15, -21.94));
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		MenuItem showPosition = menu.findItem(R.id.show_position);

		activity.onOptionsItemSelected(showPosition);
		assertEquals("Hide my position", showPosition.getTitle().toString());
		MyLocationOverlay overlay = null;
		for (Layer layer : mapView.getLayerManager().getLayers()) {
			// Keeps the last MyLocationOverlay found in the layer list, or null if there is none.
			overlay = layer instanceof MyLocationOverlay ? (MyLocationOverlay) layer : overlay;
		}
		assertEquals(64.15, overlay.getPosition().latitude, 1e-6);
		// The map is centred on the first fix, at longitude -21.94.
		assertEquals(-21.94, mapView.getModel().mapViewPosition.getCenter().longitude, 1e-6);

		shadowOf(locationManager).simulateLocation(location(65.68, -18.09));
		// The new fix is delivered through the main looper; after idle() the centre has followed
		// it to 65.68, so snapping is on.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(65.68, mapView.getModel().mapViewPosition.getCenter().latitude, 1e-6);

		activity.onOptionsItemSelected(showPosition);
		assertEquals("Show my position", showPosition.getTitle().toString());
		// Hiding the position removes the overlay layer from the map.
		assertFalse(mapView.getLayerManager().getLayers().contains(overlay));
	}

	private static Location location(double lat, double lon) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	private static MenuItem item(RoboMenu menu, String title) {
		for (int i = 0; i < menu.size(); i++) {
			// Matches the full title, so the size suffix has to be exactly the same.
			if (menu.getItem(i).getTitle().toString().equals(title)) {
				return menu.getItem(i);
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	private static MyMapView mapView(MapActivity activity) {
		// The map view is the first child of the content frame.
		return (MyMapView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** Draws the map view, as the screen does, before and after the zoom level changes. */
	private static void zoomTo(MyMapView mapView, int zoom) {
		// The 64x64 canvas is only drawn on and never inspected; the draws before and after the
		// zoom change are what matter.
		Canvas canvas = new Canvas(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888));
		mapView.draw(canvas);
		mapView.getModel().mapViewPosition.setZoomLevel((byte) zoom);
		mapView.draw(canvas);
	}

	private static MapFile bottomMapFile(MyMapView mapView) {
		// Throws ClassCastException when layer 0 is the online TileDownloadLayer, so callers use
		// it only where a map file is expected.
		return (MapFile) ((TileRendererLayer) mapView.getLayerManager().getLayers().get(0)).getMapDataStore();
	}

	private static List<Marker> markers(MyMapView mapView) {
		List<Marker> markers = new ArrayList<Marker>();
		for (Layer layer : mapView.getLayerManager().getLayers()) {
			if (layer instanceof Marker) {
				markers.add((Marker) layer);
			}
		}
		return markers;
	}

	private static Marker markerAt(MyMapView mapView, double lat, double lon) {
		for (Marker marker : markers(mapView)) {
			// Matches within 1e-4 degrees, about 11 m of latitude, so parsed coordinates needn't
			// match exactly.
			if (Math.abs(marker.getLatLong().latitude - lat) < 1e-4 && Math.abs(marker.getLatLong().longitude - lon) < 1e-4) {
				return marker;
			}
		}
		throw new AssertionError("no marker at " + lat + "," + lon);
	}

	private static int iconColour(Marker marker) {
		Bitmap icon = AndroidGraphicFactory.getBitmap(marker.getBitmap());
		// The centre pixel is taken as the icon's colour.
		return icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2);
	}

	/** Taps the marker's icon and returns the content of the dialog that opens. */
	private static View tap(Marker marker) {
		// The two screen points lie 5 px apart, a tap right at the marker; the assertion requires
		// the marker to accept it and open a dialog.
		assertTrue(marker.onTap(marker.getLatLong(), new Point(100, 100), new Point(100, 95)));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// Returns the dialog's content frame so that texts and buttons can be searched within it.
		return dialog.findViewById(android.R.id.content);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static Button button(View root, String label) {
		ArrayList<View> found = new ArrayList<View>();
		// FIND_VIEWS_WITH_TEXT matches a case-insensitive substring, and the first view found is
		// taken.
		root.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
		// Turns "no such label" into an assertion failure rather than an
		// IndexOutOfBoundsException.
		assertNotNull(found.isEmpty() ? null : found.get(0));
		return (Button) found.get(0);
	}
}
