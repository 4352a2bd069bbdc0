/*
 * Shows a country map with markers for listed sites and user-saved points, and lets the user
 * download the country's data for offline use. Below zoom level 8 a world map file is drawn.
 * Crossing that level swaps in either downloaded tiles or the extracted country map file,
 * depending on an online flag that follows whether that file exists. onStart loads the world
 * layer, site markers from a text file and own points from a KML file; onStop removes them again;
 * onResume re-registers the download receiver and replays a zoom-in so the right layer returns.
 * Offline data arrives as a zip fetched through DownloadManager, and its completion broadcast
 * starts extraction into the app directory, while site dialogs load or download photos and fetch
 * and post comments in background tasks.
 */
package com.fenrivo.travel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Xml;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.graphics.AndroidResourceBitmap;
import org.mapsforge.map.android.layer.MyLocationOverlay;
import org.mapsforge.map.android.util.AndroidUtil;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.Layers;
import org.mapsforge.map.layer.TileLayer;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.download.TileDownloadLayer;
import org.mapsforge.map.layer.download.tilesource.OpenStreetMapMapnik;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.rendertheme.InternalRenderTheme;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

/**
 * Receives zoom-change callbacks from the map view through OnZoomInListener, registered in
 * onCreate.
 */
public class MapActivity extends Activity implements OnZoomInListener {

	/**
	 * Zoom level at which layers swap: below it the world map, at or above it the country layer.
	 * Both zoom callbacks act only when a change crosses this value, e.g. 7 to 8 loads the
	 * detailed layer but 8 to 9 does nothing.
	 */
	public static final int ZOOM_BORDER = 8;

	private MyMapView mapView;
	private TileCache tileCache;
	private TileLayer tileLayer;
	/**
	 * Name of the extracted country map file, "<country>.map"; getMapFile resolves it under the
	 * country directory.
	 */
	private String mapFileName;

	private static final String COMMENTS_URL = "http://maps.example/get_comments.php?site=";

	private ProgressDialog barProgressDialog;
	private String country;
	/**
	 * Id of the pending DownloadManager request, read by both the polling thread and the
	 * completion receiver so they follow the same download.
	 */
	private long enqueue;
	private DownloadManager dm;
	private BroadcastReceiver receiver;
	private Menu menu;
	/**
	 * Item id of the dynamic offline-data menu entry; -1 means none has been added yet.
	 */
	private int downloadMenuId = -1;
	/**
	 * True when detailed zoom levels use downloaded tiles, false when they render the extracted
	 * country map file.
	 */
	private boolean online = true;
	private Dialog siteDialog;
	/**
	 * Sites read by readSites, keyed by name; showPoint(String) looks up tapped markers here, and
	 * a repeated name replaces the earlier entry.
	 */
	private HashMap<String, Site> sites = new HashMap<String, Site>();
	/**
	 * Name of the site whose dialog was opened last; the comment fetch, sendComment and
	 * showMorePhotos all use it.
	 */
	private String currentSite;
	private String sizeStr;
	private Dialog newPointDialog;
	/**
	 * Own points, written back as a whole to the KML file on every add or delete; cleared in
	 * onStop because onStart reloads them.
	 */
	private List<MyPoint> myPoints = new ArrayList<MyPoint>();
	private EditText newPointName;
	private EditText newPointDescription;
	private Dialog myPointDialog;
	/**
	 * Point whose dialog is open, so deletePoint knows what to remove.
	 */
	private MyPoint currentMyPoint;
	private EditText editComment;
	private EditText editNick;
	private RatingBar ratingBar;
	private Dialog commentDialog;
	/**
	 * Map position of the last long press, kept until addPoint creates the point.
	 */
	private LatLong newPointLatLong;
	/**
	 * Non-null exactly while the position overlay is shown; the show_position menu item toggles on
	 * this.
	 */
	private MyLocationOverlay myLocationOverlay;
	private LatLong startLatLong;

	/**
	 * Builds a marker whose tap opens the own-point dialog when myPoint is given, or otherwise the
	 * site dialog looked up by name.
	 */
	Marker createTappableMarker(Context context, int resourceIdentifier,
			LatLong latLong, final String name, final MyPoint myPoint) {
		// get the resource as drawable
		Drawable drawable = context.getResources().getDrawable(
				resourceIdentifier);
		// convert to bitmap
		org.mapsforge.core.graphics.Bitmap markerBitmap = AndroidGraphicFactory
				.convertToBitmap(drawable);
		// Holds an extra reference on the converted bitmap for the marker, which is shifted up by
		// half the bitmap height so the image rests above its position.
		markerBitmap.incrementRefCount();

		// create the tappable marker
		return new Marker(latLong, markerBitmap, 0,
				-markerBitmap.getHeight() / 2) {
			@Override
			public boolean onTap(LatLong geoPoint, Point viewPosition,
					Point tapPoint) {
				// Only taps on the marker's own bitmap count; returning true consumes the tap,
				// false lets other layers handle it.
				if (this.contains(viewPosition, tapPoint)) {
					if (myPoint != null) {
						showMyPoint(myPoint);
					} else {
						showPoint(name);
					}
					return true;
				}

				return false;
			}
		};
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Extras supply the country name, the start position as floats and the offline download
		// size in bytes.
		Bundle b = getIntent().getExtras();
		final String country = b.getString("country");
		startLatLong = new LatLong(b.getFloat("lat"), b.getFloat("lon"));
		final long size = b.getLong("size");

		// Size suffix for the offline menu labels, e.g. 5000000 bytes gives " (4.8 MB)".
		sizeStr = " (" + readableFileSize(size) + ")";

		this.mapFileName = country + ".map";

		this.country = country;

		// initialize AndroidGraphicFactory before you use any other functions
		// or classes from the mapsforge library
		AndroidGraphicFactory.createInstance(this.getApplication());

		mapView = new MyMapView(this);

		setContentView(mapView);

		// Zoom changes now reach onZoomedIn and onZoomedOut.
		mapView.setZoomListener(this);

		this.mapView.setClickable(true);
		this.mapView.getMapScaleBar().setVisible(true);
		this.mapView.setBuiltInZoomControls(true);
		// Zoom range 1 to 20, with ZOOM_BORDER inside it.
		this.mapView.getMapZoomControls().setZoomLevelMin((byte) 1);
		this.mapView.getMapZoomControls().setZoomLevelMax((byte) 20);

		String offlineDataFile = country + ".zip";

		File offlineFile = new File(Helper.getAppDir() + offlineDataFile);

		// A zip already in the app directory is extracted right away, the same as after a finished
		// download.
		if (offlineFile.exists()) {
			extractFiles();
		}

		// Starting at zoom 5, below ZOOM_BORDER, so the world layer added in onStart is the one
		// shown first.
		this.mapView.getModel().mapViewPosition.setZoomLevel((byte) 5);
		this.mapView.getModel().mapViewPosition.setCenter(startLatLong);
	}

	/**
	 * Each new tile layer gets a fresh cache; the previous one is destroyed first so tiles from
	 * the replaced layer are not reused.
	 */
	private void createTileCache() {
		if (this.tileCache != null) {
			this.tileCache.destroy();
		}
		this.tileCache = AndroidUtil.createTileCache(this, "mapcache",
				mapView.getModel().displayModel.getTileSize(), 1f,
				this.mapView.getModel().frameBufferModel.getOverdrawFactor());
	}

	/**
	 * Opens the own-point dialog and remembers the point for deletePoint.
	 */
	private void showMyPoint(MyPoint myPoint) {
		currentMyPoint = myPoint;
		myPointDialog = new Dialog(this);
		myPointDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		View myPointDialogView = getLayoutInflater().inflate(R.layout.my_point,
				null);
		TextView myPointName = (TextView) myPointDialogView
				.findViewById(R.id.my_point_name);
		TextView myPointDesc = (TextView) myPointDialogView
				.findViewById(R.id.my_point_description);
		myPointName.setText(myPoint.getName());
		myPointDesc.setText(myPoint.getDescription());
		myPointDialog.setContentView(myPointDialogView);
		myPointDialog.show();
	}

	/**
	 * Adds a marker for an own point; because the point is passed along, taps on it go to
	 * showMyPoint.
	 */
	private void showPoint(MyPoint myPoint) {
		final Marker marker = createTappableMarker(getApplicationContext(),
				R.drawable.mypoint, myPoint.getPosition(), myPoint.getName(),
				myPoint);
		this.mapView.getLayerManager().getLayers().add(marker);
	}

	/**
	 * Reads own points from the country's KML file and adds a marker for each. A placemark needs
	 * both a name and coordinates or it is skipped, and a missing description becomes an empty
	 * string. Any exception, including a missing file, stops the remaining placemarks while points
	 * already added stay.
	 */
	private void loadMyPoints() {
		FileInputStream input = null;
		try {
			input = new FileInputStream(Helper.getAppDir()
					+ country + "/" + country + ".kml");
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(input);
			doc.getDocumentElement().normalize();

			NodeList nodeList = doc.getElementsByTagName("Placemark");
			for (int i = 0; i < nodeList.getLength(); i++) {
				String name = null;
				String description = "";
				LatLong latLong = null;
				Element el = (Element) nodeList.item(i);
				NodeList subNodeList;

				subNodeList = el.getElementsByTagName("name");
				if (subNodeList.getLength() > 0) {
					Element subEl = (Element) subNodeList.item(0);
					name = subEl.getFirstChild().getNodeValue();
					L.d(this, "point name=" + name);
				}

				subNodeList = el.getElementsByTagName("description");
				if (subNodeList.getLength() > 0) {
					Element subEl = (Element) subNodeList.item(0);
					// Unlike the name, an empty description element is tolerated and keeps the
					// empty default.
					if (subEl != null && subEl.getFirstChild() != null) {
						description = subEl.getFirstChild().getNodeValue();
						L.d(this, "point description=" + description);
					}
				}

				subNodeList = el.getElementsByTagName("Point");
				if (subNodeList.getLength() > 0) {
					Element subEl = (Element) subNodeList.item(0);
					NodeList subSubNodeList = subEl
							.getElementsByTagName("coordinates");
					if (subSubNodeList.getLength() > 0) {
						Element subSubEl = (Element) subSubNodeList.item(0);
						String position = subSubEl.getFirstChild()
								.getNodeValue();
						L.d(this, "point position=" + position);
						// KML lists longitude first, so "13.4,52.5" becomes latitude 52.5 and
						// longitude 13.4; writeKmlFile writes the same order.
						String[] coords = position.split(",");
						latLong = new LatLong(Double.parseDouble(coords[1]),
								Double.parseDouble(coords[0]));
					}
				}

				if (name != null && latLong != null) {
					MyPoint myPoint = new MyPoint(name, description, latLong);
					L.d(this, "add my point=" + name + " pos=" + latLong);
					myPoints.add(myPoint);
					showPoint(myPoint);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeQuietly(input);
		}
	}

	/**
	 * Offline means the extracted country map file exists; the zip alone does not count.
	 */
	public boolean isOffline() {
		File mapFile = new File(Helper.getAppDir() + country + "/" + country
				+ ".map");
		return mapFile.exists();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.map_menu, menu);
		// Kept so updateMenu can swap the offline entry later, e.g. after extraction finishes.
		this.menu = menu;
		updateMenu();
		return true;
	}

	/**
	 * Replaces the offline-data entry with one matching the current state and syncs online with
	 * it. The old item is removed by its stored id first so only one such entry exists.
	 */
	private void updateMenu() {
		if (this.downloadMenuId != -1) {
			menu.removeItem(downloadMenuId);
		}
		if (isOffline()) {
			downloadMenuId = menu.add("Remove offline data" + sizeStr)
					.getItemId();
			this.online = false;
		} else {
			this.online = true;
			downloadMenuId = menu.add("Make available offline" + sizeStr)
					.getItemId();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The dynamic entry toggles offline data: it removes the map file when present and starts
		// a download otherwise.
		if (item.getItemId() == downloadMenuId) {
			// Downloaded photos are wiped and the empty directory recreated in both cases.
			String path = Helper.getAppDir() + country + "/photo";
			File photoDir = new File(path);
			Helper.deleteRecursive(photoDir);
			photoDir.mkdir();

			if (isOffline()) {
				this.online = true;
				// When the detailed layer is in view it is swapped for the download layer before
				// the file is deleted; at lower zoom the world layer stays.
				if (this.mapView.getModel().mapViewPosition.getZoomLevel() >= ZOOM_BORDER) {
					loadDownloadLayer();
				}
				File mapFile = new File(Helper.getAppDir() + country + "/"
						+ country + ".map");
				mapFile.delete();
				updateMenu();
			} else {
				downloadCountry();
			}
			return true;
		} else {
			boolean ok = true;
			switch (item.getItemId()) {
			case R.id.show_position:
				// A null overlay means the position is hidden, so this branch shows it.
				if (this.myLocationOverlay == null) {
					item.setTitle("Hide my position");
					showPosition();
				} else {
					this.myLocationOverlay.disableMyLocation();
					mapView.getLayerManager().getLayers().remove(this.myLocationOverlay);
					this.myLocationOverlay = null;
					item.setTitle("Show my position");
				}
				break;
			// Points are added by long press, so this item only shows a hint.
			case R.id.add_point:
				Toast toast = Toast.makeText(this,
						"Long press on map to add own point",
						Toast.LENGTH_SHORT);
				toast.show();
				ok = false;
				break;
			default:
				ok = false;
			}

			return ok;
		}
	}

	/**
	 * Adds a location overlay with a pin image; snap-to-location keeps the map centred on the
	 * device position.
	 */
	private void showPosition() {
		L.d(this, "show position");
		Drawable drawable = getResources().getDrawable(R.drawable.pin);
		org.mapsforge.core.graphics.Bitmap markerBitmap = AndroidGraphicFactory
				.convertToBitmap(drawable);
		myLocationOverlay = new MyLocationOverlay(this,
				mapView.getModel().mapViewPosition, markerBitmap);
		myLocationOverlay.setSnapToLocationEnabled(true);
		mapView.getLayerManager().getLayers().add(myLocationOverlay);
		this.myLocationOverlay.enableMyLocation(true);
	}

	/**
	 * Reads site records from the country's .sites file and adds a marker per site. A record is a
	 * line "<pos>) <name>", a line "lat, lon", one skipped line, a type line, then photo and
	 * description lines until a line shorter than 3 characters. Any parse error stops the rest of
	 * the file, keeping sites already added.
	 */
	private void readSites() {
		BufferedReader br = null;
		try {
			File sitesFile = new File(Helper.getAppDir() + country + "/"
					+ country + ".sites");
			br = new BufferedReader(new FileReader(sitesFile));
			String strLine;
			int count = 0;

			while ((strLine = br.readLine()) != null) {
				// Splits on ") ", so "12) Old Town" gives the name "Old Town".
				String[] line = strLine.split("\\) ");
				L.d(this, "pos=" + line[0]);
				String name = line[1];
				String location = br.readLine();
				// skip the line between location and type
				br.readLine();
				String type = br.readLine();
				String description = "";
				String nextLine;
				List<String> photos = new ArrayList<String>();
				// Lines starting with "photo" are photo entries; other lines are appended to the
				// description without separators until a short line ends the record.
				while ((nextLine = br.readLine()) != null) {
					if (nextLine.startsWith("photo")) {
						photos.add(nextLine.replaceFirst("photo ", ""));
					} else {
						if (nextLine.equals("\n") || nextLine.length() < 3) {
							L.d(this, "load next!");
							break;
						}
						description += nextLine;
					}
				}
				ArrayList<String> photoFiles = new ArrayList<String>();
				ArrayList<String> photoCopyright = new ArrayList<String>();
				for (String photo : photos) {
					String[] parts = photo.split(" ");
					String fileName = parts[0];
					L.d(this, "add filename " + fileName);
					String copyright = photo.replace(parts[0] + " ", "");
					photoFiles.add(fileName);
					photoCopyright.add(copyright);
					File file = new File(Helper.getAppDir() + country
							+ "/photo/", fileName);
					// Missing photos are only logged here; setPhoto downloads them when the dialog
					// opens.
					if (!file.exists()) {
						L.d(this, "no image=" + file.getName());
					}
				}
				Site site = new Site(name, 0, type, description, photoFiles,
						photoCopyright);
				sites.put(name, site);

				L.d(this, "name=" + name + " type=" + type + " pos=" + count);
				// The location must be "lat, lon" with a comma and a space, e.g. "48.2, 16.3".
				String[] locationFields = location.split(", ");
				float loc1 = Float.parseFloat(locationFields[0]);
				float loc2 = Float.parseFloat(locationFields[1]);
				LatLong latLong = new LatLong(loc1, loc2);
				int icon = R.drawable.other;
				// Icon choice: both cultural and natural, or mixed, gives the mixed icon;
				// otherwise cultural, then natural, then the default.
				if ((type.contains("cultural") && type.contains("natural"))
						|| type.contains("mixed")) {
					icon = R.drawable.mixed;
				} else if (type.contains("cultural")) {
					icon = R.drawable.cultural;
				} else if (type.contains("natural")) {
					icon = R.drawable.natural;
				}

				final Marker marker = createTappableMarker(
						getApplicationContext(), icon, latLong, name, null);
				this.mapView.getLayerManager().getLayers().add(marker);
			}

		} catch (Exception e) {
			// Catch exception if any
			L.error(this, "Error loading file", e);
			e.printStackTrace();
		} finally {
			closeQuietly(br);
		}
	}

	/**
	 * Opens the add-point dialog for a long press; the position waits in newPointLatLong until
	 * addPoint runs from the dialog.
	 */
	protected void onLongPress(LatLong position) {
		this.newPointDialog = new Dialog(this);
		this.newPointDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		View newPointDialogView = getLayoutInflater().inflate(
				R.layout.add_point, null);
		newPointName = (EditText) newPointDialogView
				.findViewById(R.id.addPointName);
		newPointDescription = (EditText) newPointDialogView
				.findViewById(R.id.addPointDescription);
		this.newPointLatLong = position;
		newPointDialog.setContentView(newPointDialogView);
		newPointDialog.show();
	}

	/**
	 * Replaces the current tile layer: the old one is removed, paused if it downloads, then
	 * destroyed. The new one goes to index 0 so markers and overlays stay drawn above it.
	 */
	private void loadMapLayer(TileLayer newTileLayer) {
		if (tileLayer != null) {
			this.mapView.getLayerManager().getLayers().remove(tileLayer);
			if (tileLayer instanceof TileDownloadLayer) {
				((TileDownloadLayer) tileLayer).onPause();
			}
			tileLayer.onDestroy();
		}
		this.tileLayer = newTileLayer;
		this.mapView.getLayerManager().getLayers().add(0, newTileLayer);
	}

	/**
	 * Online detailed layer: downloaded tiles with a fresh cache, where a long press opens the
	 * add-point dialog.
	 */
	private void loadDownloadLayer() {
		createTileCache();

		TileDownloadLayer tileDownloadLayer = new TileDownloadLayer(tileCache,
				mapView.getModel().mapViewPosition,
				OpenStreetMapMapnik.INSTANCE, AndroidGraphicFactory.INSTANCE) {

			@Override
			public boolean onLongPress(LatLong tapLatLong, Point thisXY,
					Point tapXY) {
				MapActivity.this.onLongPress(tapLatLong);
				return true;
			}

		};

		loadMapLayer(tileDownloadLayer);
		// Resumed right after being added, as onResume does for it after a pause.
		tileDownloadLayer.onResume();
	}

	/**
	 * Layer for zooms below ZOOM_BORDER, rendered from world.map in the app directory root.
	 */
	private void loadWorldLayer() {
		L.d(this, "load world layer");

		createTileCache();

		File worldMapFile = new File(Helper.getAppDir(), "world.map");
		// tile renderer layer using internal render theme
		TileRendererLayer tileWorldLayer = new TileRendererLayer(tileCache, new MapFile(worldMapFile),
				mapView.getModel().mapViewPosition, true, true,
				AndroidGraphicFactory.INSTANCE) {
			@Override
			public boolean onLongPress(LatLong tapLatLong, Point thisXY,
					Point tapXY) {
				MapActivity.this.onLongPress(tapLatLong);
				return true;
			}
		};

		// Both renderer layers use the built-in theme.
		tileWorldLayer.setXmlRenderTheme(InternalRenderTheme.OSMARENDER);

		loadMapLayer(tileWorldLayer);
	}

	/**
	 * Offline detailed layer, rendered from the extracted country map file; it differs from the
	 * world layer in its file and its first boolean flag.
	 */
	private void loadRendererLayer() {
		L.d(this, "load renderer layer");

		createTileCache();

		// tile renderer layer using internal render theme
		TileRendererLayer tileRendererLayer = new TileRendererLayer(tileCache, new MapFile(getMapFile()),
				mapView.getModel().mapViewPosition, false, true,
				AndroidGraphicFactory.INSTANCE) {
			@Override
			public boolean onLongPress(LatLong tapLatLong, Point thisXY,
					Point tapXY) {
				MapActivity.this.onLongPress(tapLatLong);
				return true;
			}
		};

		tileRendererLayer.setXmlRenderTheme(InternalRenderTheme.OSMARENDER);

		loadMapLayer(tileRendererLayer);
	}

	/**
	 * Adds the world layer, site markers and own points on each start, matching what onStop
	 * removes.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		loadWorldLayer();
		readSites();
		loadMyPoints();
	}

	@Override
	public void onPause() {
		// Stops location updates and tile downloads while paused; onResume restarts both.
		if (myLocationOverlay != null) {
			this.myLocationOverlay.disableMyLocation();
		}
		if (this.tileLayer != null && tileLayer instanceof TileDownloadLayer) {
			((TileDownloadLayer) tileLayer).onPause();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (this.tileLayer != null && tileLayer instanceof TileDownloadLayer) {
			((TileDownloadLayer) tileLayer).onResume();
		}

		if (this.myLocationOverlay != null) {
			this.myLocationOverlay.enableMyLocation(true);
		}

		// Recomputed from the map file on disk before the layer is chosen below.
		this.online = !isOffline();

		L.d(this, "on resume online=" + online);

		// Registers a fresh download-complete receiver.
		init();

		int zoomLevel = this.mapView.getModel().mapViewPosition.getZoomLevel();

		// The old level 1 is below ZOOM_BORDER, so at level 8 or more this swaps the world layer
		// for the detailed one; at lower levels nothing happens.
		onZoomedIn(1, zoomLevel);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Removes the tile layer and all markers; looping from the end keeps the indexes of
		// unvisited layers stable while removing.
		this.mapView.getLayerManager().getLayers().remove(tileLayer);
		// onStart adds the site and own-point markers again
		Layers layers = this.mapView.getLayerManager().getLayers();
		for (int i = layers.size() - 1; i >= 0; i--) {
			if (layers.get(i) instanceof Marker) {
				layers.remove(i);
			}
		}
		// onStart reloads own points, so keeping them would duplicate entries.
		myPoints.clear();
		if (this.tileLayer != null) {
			this.tileLayer.onDestroy();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Frees the tile cache, map position and view, drops cached resource bitmaps and
		// unregisters the receiver from init.
		this.tileCache.destroy();
		this.mapView.getModel().mapViewPosition.destroy();
		this.mapView.destroy();
		AndroidResourceBitmap.clearResourceBitmaps();
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
	}

	/**
	 * Same path that isOffline checks: <appDir><country>/<country>.map.
	 */
	private File getMapFile() {
		return new File(Helper.getAppDir() + country, mapFileName);
	}

	/**
	 * Opens the dialog for a tapped site, ignoring names not in sites. It fills up to three photo
	 * slots, then fetches comments in the background and appends them once loaded.
	 */
	private void showPoint(final String name) {
		Site site = sites.get(name);
		if (site != null) {
			this.siteDialog = new Dialog(this);
			this.siteDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			final View view = getLayoutInflater().inflate(R.layout.popup, null);
			TextView placeName = (TextView) view.findViewById(R.id.place_name);
			placeName.setText(name);

			ImageView imageView;
			TextView photoLicense;
			int id = 0;
			int licenseId = 0;
			// Picks the view ids of slot i; slots beyond the site's photo count are hidden, so a
			// site with one photo shows slot 0 only.
			for (int i = 0; i < 3; i++) {
				switch (i) {
				case 0:
					id = R.id.popup_photo1;
					licenseId = R.id.photo1_license;
					break;
				case 1:
					id = R.id.popup_photo2;
					licenseId = R.id.photo2_license;
					break;
				case 2:
					id = R.id.popup_photo3;
					licenseId = R.id.photo3_license;
					break;
				}

				imageView = (ImageView) view.findViewById(id);
				photoLicense = (TextView) view.findViewById(licenseId);

				if (i < site.getPhotoFiles().size()) {
					String photoFile = site.getPhotoFiles().get(i);
					setPhoto(imageView, photoFile);
					photoLicense.setText(site.getPhotoCopyright().get(i));
				} else {
					imageView.setVisibility(View.GONE);
					photoLicense.setVisibility(View.GONE);
				}
			}

			// The logo stays only when the type text contains "unesco".
			if (!site.getType().contains("unesco")) {
				ImageView unescoLogo = (ImageView) view
						.findViewById(R.id.unesco_logo);
				unescoLogo.setVisibility(View.GONE);
			}

			TextView descView = (TextView) view
					.findViewById(R.id.popup_description);
			descView.setText(site.getDescription());
			// Stored for the comment fetch below and for sendComment and showMorePhotos.
			this.currentSite = name;

			siteDialog.setContentView(view);

			siteDialog.show();

			final ArrayList<Comment> comments = new ArrayList<Comment>();

			// doInBackground fills comments off the UI thread, then onPostExecute adds the views
			// on the UI thread, so the list is touched only in that order.
			new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... arg0) {
					L.d(this, "get comments");
					InputStream is = null;
					try {
						// The site name is URL-encoded into the query, and both timeouts are 5
						// seconds.
						URL url = new URL(COMMENTS_URL
								+ Uri.encode(currentSite));
						URLConnection ucon = url.openConnection();
						ucon.setConnectTimeout(5000);
						ucon.setReadTimeout(5000);
						is = ucon.getInputStream();
						DocumentBuilderFactory dbf = DocumentBuilderFactory
								.newInstance();
						DocumentBuilder db = dbf.newDocumentBuilder();
						Document doc = db.parse(is);
						closeQuietly(is);
						doc.getDocumentElement().normalize();

						// Expects a comments element holding comment elements with nick and rating
						// attributes and the text as content. A non-numeric rating throws and ends
						// the parse, keeping the comments read so far.
						NodeList nodeList = doc.getElementsByTagName("comments");
						if (nodeList.getLength() > 0) {
							NodeList subNodeList;

							Element el = (Element) nodeList.item(0);
							subNodeList = el.getElementsByTagName("comment");
							for (int i = 0; i < subNodeList.getLength(); i++) {
								el = (Element) subNodeList.item(i);
								String nick = el.getAttribute("nick");
								int rating = Integer.valueOf(el
										.getAttribute("rating"));

								Comment comment = new Comment(nick, rating,
										el.getTextContent());
								comments.add(comment);
							}
						}

					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						closeQuietly(is);
					}
					return null;
				}

				protected void onPostExecute(Void ret) {
					L.d(this, "show comments " + comments.size());
					LinearLayout commentsLayout = (LinearLayout) view
							.findViewById(R.id.comments);

					for (int i = 0; i < comments.size(); i++) {
						Comment comment = comments.get(i);
						View commentLayout = LayoutInflater.from(
								MapActivity.this).inflate(R.layout.comment,
								null);
						TextView nickView = (TextView) commentLayout
								.findViewById(R.id.comment_nick);
						TextView textView = (TextView) commentLayout
								.findViewById(R.id.comment_text);
						LinearLayout ratingLayout = (LinearLayout) commentLayout
								.findViewById(R.id.comment_rating);
						// One star image per rating point, e.g. rating 3 adds three stars.
						for (int j = 0; j < comment.getRating(); j++) {
							ImageView image = new ImageView(MapActivity.this);
							image.setImageDrawable(getResources().getDrawable(
									R.drawable.star));
							ratingLayout.addView(image);
						}
						nickView.setText(comment.getNick());
						textView.setText(comment.getText());
						commentsLayout.addView(commentLayout);
					}
				}

			}.execute();
		}
	}

	/**
	 * Shows a local photo scaled to the display width, or downloads it in the background and calls
	 * itself again once the download reports success. A file that cannot be decoded leaves the
	 * image view empty.
	 */
	private void setPhoto(final ImageView imageView, final String fileName) {
		File file = new File(Helper.getAppDir() + country + "/photo/", fileName);
		if (file.exists()) {
			Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
			if (bitmap == null) {
				// incomplete or corrupt file: nothing to show
				return;
			}
			Display display = getWindowManager().getDefaultDisplay();
			int width = display.getWidth();
			// Keeps the aspect ratio: an 800x600 photo on a 1080-pixel-wide display becomes
			// 1080x810.
			int imgHeight = width * bitmap.getHeight() / bitmap.getWidth();
			Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, width,
					imgHeight, true);
			imageView.setImageBitmap(scaledBitmap);
		} else {
			File photoDir = new File(Helper.getAppDir() + country + "/photo");
			if (!photoDir.exists()) {
				photoDir.mkdir();
			}
			new AsyncTask<Void, Void, Boolean>() {

				@Override
				protected Boolean doInBackground(Void... arg0) {
					return downloadImage(fileName);
				}

				// Runs on the UI thread; only a successful download retries, and the retry checks
				// for the file again.
				protected void onPostExecute(Boolean ret) {
					if (ret) {
						setPhoto(imageView, fileName);
					}
				}

			}.execute();
		}
	}

	/**
	 * Builds the remote and relative destination paths for one photo of the current country and
	 * returns what Downloader.download reports, which setPhoto treats as success.
	 */
	protected boolean downloadImage(String fileName) {
		String url = "http://maps.example/countries/" + "/" + country
				+ "/photo/" + fileName;
		String dst = country + "/photo/" + fileName;
		L.d(this, "download " + url + "\nto: " + dst);
		return Downloader.download(url, dst);
	}

	/**
	 * Closes anything non-null and ignores errors, so it fits finally blocks, including after an
	 * explicit close.
	 */
	public static void closeQuietly(Closeable closeable) {
		try {
			if (closeable != null) {
				closeable.close();
			}
		} catch (Exception e) {
			// try not to care
		}
	}

	/**
	 * Opens a browser image search for the current site's name.
	 */
	public void showMorePhotos(View v) {
		Intent browserIntent = new Intent(
				Intent.ACTION_VIEW,
				Uri.parse("http://images.google.com/search?tbm=isch&q="
						+ Uri.encode(currentSite)));
		startActivity(browserIntent);
	}

	/**
	 * Called from the add-point dialog. An empty name leaves the dialog open and adds nothing,
	 * while the description may be empty.
	 */
	public void addPoint(View v) {
		if (this.newPointName.getText().length() > 0) {
			this.newPointDialog.cancel();
			MyPoint myPoint = new MyPoint(this.newPointName.getText()
					.toString(), this.newPointDescription.getText().toString(),
					newPointLatLong);
			// save to file
			myPoints.add(myPoint);
			// The whole list is rewritten so the file matches memory.
			writeKmlFile();
			showPoint(myPoint);
		}
	}

	/**
	 * Removes the open own point from the list and the first marker at its position, then rewrites
	 * the KML file.
	 */
	public void deletePoint(View v) {
		myPoints.remove(currentMyPoint);
		for (Layer layer : this.mapView.getLayerManager().getLayers()) {
			if (layer instanceof Marker) {
				Marker marker = (Marker) layer;
				if (marker.getLatLong().equals(currentMyPoint.getPosition())) {
					this.mapView.getLayerManager().getLayers().remove(layer);
					this.myPointDialog.cancel();
					// Stops right after removing, since the layer list being iterated has just
					// changed.
					break;
				}
			}
		}
		writeKmlFile();
	}

	/**
	 * Opens the comment form for the current site; sendComment reads its fields.
	 */
	public void addComment(View v) {
		this.commentDialog = new Dialog(this);
		this.commentDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		View commentDialogView = getLayoutInflater().inflate(
				R.layout.add_comment, null);
		editNick = (EditText) commentDialogView
				.findViewById(R.id.editNickText);
		editComment = (EditText) commentDialogView
				.findViewById(R.id.editCommentText);
		ratingBar = (RatingBar) commentDialogView.findViewById(R.id.ratingBar);

		commentDialog.setContentView(commentDialogView);
		commentDialog.show();
	}

	/**
	 * Posts nick, comment and rating as a form, and requires all three filled with a rating above
	 * zero. Only HTTP 200 counts as success, which closes both dialogs; any other status or I/O
	 * error shows a failure toast.
	 */
	public void sendComment(View v) {
		if (this.editNick.getText().length() == 0
				|| this.editComment.getText().length() == 0
				|| this.ratingBar.getRating() == 0) {
			Toast toast = Toast
					.makeText(this, "Fill fields!", Toast.LENGTH_SHORT);
			toast.show();
		} else {
			new AsyncTask<Void, Void, Boolean>() {

				@Override
				protected Boolean doInBackground(Void... arg0) {
					HttpClient httpclient = new DefaultHttpClient();
					HttpPost httppost = new HttpPost(
							"http://maps.example/add_comment.php");

					try {
						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
								2);
						nameValuePairs.add(new BasicNameValuePair("site",
								currentSite));
						nameValuePairs.add(new BasicNameValuePair("nick",
								editNick.getText().toString()));
						nameValuePairs.add(new BasicNameValuePair("comment",
								editComment.getText().toString()));
						// The rating is sent as float text, e.g. 4 stars gives "4.0".
						nameValuePairs.add(new BasicNameValuePair("rating",
								String.valueOf(ratingBar.getRating())));
						httppost.setEntity(new UrlEncodedFormEntity(
								nameValuePairs));

						HttpResponse response = httpclient.execute(httppost);
						L.d(this,
								"response="
										+ response.getStatusLine()
												.getStatusCode());
						if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
							return true;
						}
					} catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					return false;
				}

				protected void onPostExecute(Boolean ret) {
					if (ret) {
						siteDialog.cancel();
						commentDialog.cancel();
						Toast toast = Toast.makeText(MapActivity.this,
								"Comment added", Toast.LENGTH_SHORT);
						toast.show();
					} else {
						Toast toast = Toast.makeText(MapActivity.this,
								"Failed to send comment", Toast.LENGTH_SHORT);
						toast.show();
					}
				}

			}.execute();
		}
	}

	/**
	 * Rewrites the country's KML file from myPoints: a kml root with one Placemark per point
	 * holding name, description and Point/coordinates as "lon,lat". An empty list writes an empty
	 * kml element, and errors are only printed.
	 */
	private void writeKmlFile() {
		FileOutputStream fileos = null;
		try {
			File kmlFile = new File(Helper.getAppDir() + country + "/"
					+ country + ".kml");
			if (!kmlFile.exists()) {
				kmlFile.createNewFile();
			}
			fileos = new FileOutputStream(kmlFile);
			XmlSerializer serializer = Xml.newSerializer();
			serializer.setFeature(
					"http://xmlpull.org/v1/doc/features.html#indent-output",
					true);
			// The KML 2.2 namespace is the default prefix of the output.
			serializer.setPrefix("", "http://www.opengis.net/kml/2.2");
			serializer.setOutput(fileos, "UTF-8");
			serializer.startDocument("UTF-8", null);

			serializer.startTag("", "kml");

			for (MyPoint point : myPoints) {
				serializer.startTag("", "Placemark");
				serializer.startTag("", "name");
				serializer.text(point.getName());
				serializer.endTag("", "name");
				serializer.startTag("", "description");
				serializer.text(point.getDescription());
				serializer.endTag("", "description");
				serializer.startTag("", "Point");
				serializer.startTag("", "coordinates");
				serializer.text(point.getPosition().longitude + ","
						+ point.getPosition().latitude);
				serializer.endTag("", "coordinates");
				serializer.endTag("", "Point");
				serializer.endTag("", "Placemark");
			}

			serializer.endTag("", "kml");

			serializer.endDocument();
			serializer.flush();
			fileos.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeQuietly(fileos);
		}
	}

	/**
	 * Swaps in the detailed layer only when crossing ZOOM_BORDER upward: downloaded tiles when
	 * online, the country map file otherwise.
	 */
	@Override
	public void onZoomedIn(int oldZoomLevel, int zoomLevel) {
		L.d(this, "zoom in " + zoomLevel + " old " + oldZoomLevel);
		if (zoomLevel >= ZOOM_BORDER && oldZoomLevel < ZOOM_BORDER) {
			L.d(this, "on zoom online=" + this.online);
			if (online) {
				loadDownloadLayer();
			} else {
				loadRendererLayer();
			}
		}
	}

	/**
	 * Returns to the world layer only when dropping below ZOOM_BORDER from at or above it.
	 */
	@Override
	public void onZoomedOut(int oldZoomLevel, int zoomLevel) {
		L.d(this, "zoom out " + zoomLevel + " old " + oldZoomLevel);
		if (zoomLevel < ZOOM_BORDER && oldZoomLevel >= ZOOM_BORDER) {
			this.loadWorldLayer();
		}
	}

	/**
	 * Extracts an existing zip at once; otherwise it queues the zip's download to the app
	 * directory and polls progress on a worker thread. After a download, extraction is started by
	 * the receiver from init, not by this thread.
	 */
	private void downloadCountry() {
		String zipFileName = country + ".zip";

		File zipFile = new File(Helper.getAppDir() + zipFileName);

		if (zipFile.exists()) {
			extractFiles();
		} else {
			barProgressDialog = new ProgressDialog(this);

			barProgressDialog.setTitle("Downloading Map ...");
			barProgressDialog.setMessage("Download in progress ...");
			barProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			barProgressDialog.setProgress(0);
			barProgressDialog.setMax(100);
			barProgressDialog.setCancelable(false);
			barProgressDialog.setCanceledOnTouchOutside(false);
			barProgressDialog.show();

			L.d(this, "download map from http://maps.example/countries/"
					+ zipFileName);
			dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

			DownloadManager.Request request = new DownloadManager.Request(
					Uri.parse("http://maps.example/countries/"
							+ zipFileName));

			// Mobile or Wi-Fi, but not while roaming.
			request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE
					| DownloadManager.Request.NETWORK_WIFI)
					.setAllowedOverRoaming(false).setTitle("File Downloading...")
					.setDescription("Map File Download");

			File root = new File(Helper.getAppDir());
			Uri path = Uri.withAppendedPath(Uri.fromFile(root), zipFileName);

			request.setDestinationUri(path);

			enqueue = dm.enqueue(request);

			new Thread(new Runnable() {

				@Override
				public void run() {

					boolean downloading = true;

					// Each pass re-queries the download; the loop ends on success or failure, and
					// returns early if the row is gone.
					while (downloading) {
						DownloadManager.Query q = new DownloadManager.Query();
						q.setFilterById(enqueue);

						Cursor cursor = dm.query(q);
						if (!cursor.moveToFirst()) {
							// the download was cancelled and its row removed
							cursor.close();
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									barProgressDialog.dismiss();
								}
							});
							return;
						}
						int bytes_downloaded = cursor.getInt(cursor
								.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
						int bytes_total = cursor.getInt(cursor
								.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

						if (cursor.getInt(cursor
								.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
							downloading = false;
						}
						if (cursor.getInt(cursor
								.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_FAILED) {
							downloading = false;
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									barProgressDialog.dismiss();
								}
							});
						}
						// Long arithmetic keeps the product in range: 30,000,000 bytes times 100
						// is 3,000,000,000, above the int maximum; 5,000,000 of 20,000,000 bytes
						// gives 25.
						final int dl_progress = (int) ((bytes_downloaded * 100L) / bytes_total);

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								barProgressDialog.setProgress(dl_progress);
							}
						});
						cursor.close();
					}

				}
			}).start();
		}
	}

	/**
	 * Registers a new download-complete receiver, unregistering the previous one first so at most
	 * one is active. The receiver extracts only when the broadcast's id equals enqueue and that
	 * download's status is successful.
	 */
	private void init() {
		if (this.receiver != null) {
			unregisterReceiver(this.receiver);
		}
		this.receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
					L.d(this, "downloading map completed");
					long downloadId = intent.getLongExtra(
							DownloadManager.EXTRA_DOWNLOAD_ID, 0);
					DownloadManager.Query query = new DownloadManager.Query();
					query.setFilterById(enqueue);
					// dm stays null until downloadCountry runs, so broadcasts before that are
					// ignored.
					if (dm != null) {
						Cursor c = dm.query(query);
						if (c.moveToFirst()) {
							int columnIndex = c
									.getColumnIndex(DownloadManager.COLUMN_STATUS);
							if (DownloadManager.STATUS_SUCCESSFUL == c
									.getInt(columnIndex)) {
								if (downloadId == enqueue) {
									extractFiles();
								}
							}
						}
						c.close();
					}
				}
			}
		};
		registerReceiver(this.receiver, new IntentFilter(
				DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	}

	/**
	 * Reuses the progress dialog still showing from a download and switches its text, or opens a
	 * new one, e.g. when a zip already exists at start.
	 */
	protected void extractFiles() {
		if (barProgressDialog != null && barProgressDialog.isShowing()) {
			barProgressDialog.setTitle("Extracting Map ...");
			barProgressDialog.setMessage("Extracting in progress ...");
		} else {
			barProgressDialog = new ProgressDialog(this);
			barProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			barProgressDialog.setProgress(0);
			barProgressDialog.setCancelable(false);
			barProgressDialog.setCanceledOnTouchOutside(false);
			barProgressDialog.setTitle("Extracting Map ...");
			barProgressDialog.setMessage("Extracting in progress ...");
			barProgressDialog.show();
		}

		unpackZip(country + ".zip");
	}

	/**
	 * Extracts the country zip into the app directory in two passes: the first sums entry sizes to
	 * set the progress maximum, the second streams every entry out in the background. A zip that
	 * cannot be opened is deleted and an error toast shown.
	 */
	private void unpackZip(String zipname) {
		long fullFileSize = 0;
		final String path = Helper.getAppDir();
		try {
			ZipFile zipFile = new ZipFile(path + zipname);
			for (Enumeration<? extends ZipEntry> e = zipFile.entries(); e
					.hasMoreElements();) {
				fullFileSize += e.nextElement().getSize();
			}
			zipFile.close();
		} catch (Exception e) {
			e.printStackTrace();
			File mapFileZip = new File(path + country + ".zip");
			mapFileZip.delete();
			barProgressDialog.dismiss();
			Toast toast = Toast.makeText(this,
					"File corrupted. Please download it again.",
					Toast.LENGTH_SHORT);
			toast.show();
			return;
		}
		L.d(this, "total full=" + fullFileSize);

		// The maximum and the progress both count uncompressed bytes, so the bar fills as the last
		// entry is written.
		barProgressDialog.setMax((int) fullFileSize);

		new AsyncTask<Void, Integer, Boolean>() {

			@Override
			protected void onPostExecute(Boolean result) {
				barProgressDialog.dismiss();
				L.d(this, "extract completed");
				// On success the zip is removed, the state switches to offline, the menu updates,
				// and the country layer loads if the view is at ZOOM_BORDER or above. On failure
				// the extracted photos and map file are removed.
				if (result) {
					File mapFileZip = new File(path + country + ".zip");
					mapFileZip.delete();
					L.d(this, "zip file deleted");
					online = false;
					updateMenu();
					if (mapView.getModel().mapViewPosition.getZoomLevel() >= ZOOM_BORDER) {
						loadRendererLayer();
					}
				} else {
					clearData();
					L.d(this, "garbage deleted");
					Toast.makeText(MapActivity.this,
							"Extracting files failed! Check free space on SD card",
							Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			protected void onProgressUpdate(Integer... progress) {
				barProgressDialog.setProgress(progress[0]);
			}

			@Override
			protected Boolean doInBackground(Void... arg0) {
				ZipInputStream zis = null;
				FileOutputStream fout = null;
				try {
					long totalExtractedSize = 0;
					InputStream is = new FileInputStream(path + zipname);
					zis = new ZipInputStream(
							new BufferedInputStream(is));
					ZipEntry ze;
					byte[] buffer = new byte[8192];
					int count;
					// The trailing separator keeps a sibling such as "<dir>2" from passing the
					// prefix test.
					String targetDir = new File(path).getCanonicalPath()
							+ File.separator;
					while ((ze = zis.getNextEntry()) != null) {
						String filename = ze.getName();

						// skip entries that would end up outside the app directory
						if (!new File(path + filename).getCanonicalPath()
								.startsWith(targetDir)) {
							continue;
						}

						if (ze.isDirectory()) {
							File fmd = new File(path + filename);
							fmd.mkdirs();
							continue;
						}

						// Overwrites existing files; each chunk adds to the running total for the
						// progress bar.
						fout = new FileOutputStream(path
								+ filename, false);
						while ((count = zis.read(buffer)) != -1) {
							fout.write(buffer, 0, count);
							totalExtractedSize += count;
							publishProgress((int) totalExtractedSize);
						}
						fout.close();
						zis.closeEntry();
					}
					zis.close();
				} catch (IOException e) {
					e.printStackTrace();
					return false;
				} finally {
					closeQuietly(fout);
					closeQuietly(zis);
				}

				return true;
			}
		}.execute();
	}

	/**
	 * Removes the country's photo directory and map file.
	 */
	protected void clearData() {
		Helper.deleteRecursive(new File(Helper.getAppDir() + country
				+ "/photo"));
		File mapFile = new File(Helper.getAppDir() + country + "/" + country
				+ ".map");
		mapFile.delete();
	}

	/**
	 * Formats a byte count with 1024-based units. digitGroups is the integer part of log base
	 * 1024, e.g. 5,000,000 gives 2, so the value is 5,000,000 / 1024^2 ≈ 4.77, shown as "4.8 MB";
	 * 1536 gives "1.5 kB". Zero or negative sizes give "0".
	 */
	public static String readableFileSize(long size) {
		if (size <= 0)
			return "0";
		final String[] units = new String[] { "B", "kB", "MB", "GB", "TB" };
		int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
		return new DecimalFormat("#,##0.#").format(size
				/ Math.pow(1024, digitGroups))
				+ " " + units[digitGroups];
	}
}
