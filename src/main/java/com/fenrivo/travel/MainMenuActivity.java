/*
 * Drives the start screen. On creation it checks external storage, makes sure the app directory
 * and a bundled world map exist, then downloads a country configuration on a background thread
 * and, back on the UI thread, parses it into the countries list. loadCountries turns that list
 * into one button per country, marking those whose map file is present. A click opens MapActivity
 * directly when the country's sites file exists, and otherwise downloads that file first. The list
 * is filled only by readConfig and read by loadCountries, which runs after parsing and on every
 * resume so the download marks refresh.
 */
package com.fenrivo.travel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MainMenuActivity extends Activity {

	private static final String CONFIG_URL = "http://files.example/config.xml";
	/**
	 * Appended to only by readConfig and not cleared first; loadCountries rebuilds the buttons
	 * from it.
	 */
	ArrayList<Country> countries = new ArrayList<Country>();

	/**
	 * Parses config.xml from the app directory. Only the first countries element is read, and each
	 * country child needs name, size, lat and lon attributes. Any failure, such as a missing file
	 * after a failed download or a non-numeric attribute, shows one toast and stops the loop,
	 * keeping the countries already added.
	 */
	private void readConfig() {
		FileInputStream inputStream = null;
		try
		{
			inputStream = new FileInputStream(Helper.getAppDir() + "config.xml");
			
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// the config comes over the network, so a document type declaration is refused
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(inputStream);

			doc.getDocumentElement().normalize();
			
			NodeList nodeList = doc.getElementsByTagName("countries");
			if (nodeList.getLength() > 0) {
				Element el = (Element) nodeList.item(0);
				NodeList subNodeList = el.getElementsByTagName("country");
				for (int i=0; i<subNodeList.getLength(); i++) {
					Element countryElement = (Element) subNodeList.item(i);
					String countryName = countryElement.getAttribute("name");
					// A name whose canonical path leaves the app directory is skipped on its own
					// instead of aborting the whole list.
					if (!isInsideAppDir(countryName)) {
						continue;
					}
					// Long.valueOf and Float.valueOf throw NumberFormatException on a missing or
					// malformed attribute, which lands in the catch below.
					long size = Long.valueOf(countryElement.getAttribute("size"));
					float lat = Float.valueOf(countryElement.getAttribute("lat"));
					float lon = Float.valueOf(countryElement.getAttribute("lon"));
					Country c = new Country(countryName, size, lat, lon);
					countries.add(c);
				}
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
			Toast toast = Toast.makeText(this, "Can't download required files. Check your internet connection.", Toast.LENGTH_LONG);
			toast.show();
			
		} finally {
			MapActivity.closeQuietly(inputStream);
		}
		// Runs after the finally block whether or not parsing succeeded, so the buttons are always
		// rebuilt, possibly as an empty list.
		loadCountries();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshes the buttons on return from MapActivity or the downloads screen, so the plane
		// mark follows newly present map files; on the first resume the list is normally still
		// empty.
		loadCountries();
	}

	/**
	 * Resolves both the country directory and its sites file canonically and accepts the name only
	 * if both start with the app directory plus a separator. For example, a name of ../x resolves
	 * to a sibling of the app directory and is rejected, and an IOException during resolution also
	 * rejects it.
	 */
	private boolean isInsideAppDir(String countryName) {
		try {
			String base = new File(Helper.getAppDir()).getCanonicalPath() + File.separator;
			String dir = new File(Helper.getAppDir(), countryName).getCanonicalPath();
			String file = new File(Helper.getAppDir(), countryName + "/" + countryName + ".sites").getCanonicalPath();
			return dir.startsWith(base) && file.startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Copies one asset byte for byte into dst under the same file name, in 1024-byte chunks until
	 * read returns -1.
	 */
	private void copyFromAssets(Context context, String fileName, String dst) {
		InputStream is = null;
		FileOutputStream fos = null;
		try {
			AssetManager assetManager = context.getAssets();
			
			is = assetManager.open(fileName);
			File out = new File(dst,  fileName);
			byte[] buffer = new byte[1024];
			int read = 0;
			
			fos = new FileOutputStream(out);
			while (read >= 0) {
				read = is.read(buffer, 0, 1024);
				if (read < 0) {
					break;
				}
				fos.write(buffer, 0, read);
			}
			fos.flush();
			fos.close();
			is.close();
		} catch (Exception e) { 
			e.printStackTrace();
			// a partial copy is removed, so the next start copies again
			new File(dst, fileName).delete();
		} finally {
			// Closing here covers the failure path; on success both streams were already closed
			// above.
			MapActivity.closeQuietly(fos);
			MapActivity.closeQuietly(is);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_menu);

		Button aboutButton = (Button) findViewById(R.id.about_button);
    	aboutButton.setPaintFlags(aboutButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    	
		// Without mounted external storage nothing is prepared or downloaded, so the list stays
		// empty and no buttons appear.
		String state = Environment.getExternalStorageState();

		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast toast = Toast.makeText(this, "No external storage available! Can't load countries.", Toast.LENGTH_LONG);
			toast.show();
		}
		else {
			File appDir = new File(Helper.getAppDir());
			if (!appDir.exists()) {
				appDir.mkdirs();
			}
			// The bundled world map is copied only when absent, so an earlier copy is kept across
			// starts.
			if (!new File(appDir, "world.map").exists()) {
				copyFromAssets(this, "world.map", Helper.getAppDir());
			}
			// Sends the start-screen analytics hit; the object itself is not kept.
			new AndroidNativeAnalytics(this);
			// The config download runs off the UI thread, and onPostExecute then parses on the UI
			// thread, where toasts and views may be touched. A download exception is only printed,
			// and readConfig still runs against whatever config.xml is already on disk.
			new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) {
					try {
						L.d(this, "try to downlaod config");
						Downloader.download(CONFIG_URL, "config.xml");
					} catch (Exception e) {
						e.printStackTrace();
					}
					return null;
				}
				
				@Override
				protected void onPostExecute(Void ret) {
					L.d(this, "read config");
					readConfig();
				}
				
			}.execute();
			
		}
		
	}

	/**
	 * Checks for name/name.map under the app directory; the result decides the plane mark on the
	 * country button.
	 */
	boolean isDownloaded(Country country) {
		File mapFile = new File(Helper.getAppDir() + country.getName() + "/" + country.getName() + ".map");
		return mapFile.exists();
	}
	
	/**
	 * Checks for name/name.sites; when it exists a click opens the map without downloading.
	 */
	boolean hasSites(Country country) {
		File sitesFile = new File(Helper.getAppDir() + country.getName() + "/" + country.getName() + ".sites");
		return sitesFile.exists();
	}

	/**
	 * Rebuilds the country buttons from scratch; removeAllViews first keeps repeated calls on
	 * resume from stacking duplicates.
	 */
	@SuppressLint("NewApi")
	private void loadCountries() {
		LinearLayout countriesLayout = (LinearLayout)findViewById(R.id.downloaded_countries);
		countriesLayout.removeAllViews();
		for (final Country country : countries) {
			View countryLayout = LayoutInflater.from(this).inflate(R.layout.country, null);
			Button countryButton = (Button)countryLayout.findViewById(R.id.country_button);
			boolean downloaded = isDownloaded(country);
			// A country whose map file exists gets a trailing airplane character, so a country
			// named X shows as X followed by the plane.
			countryButton.setText(country.getName() + (downloaded?" \u2708":""));
			countriesLayout.addView(countryLayout);

			countryButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (hasSites(country)) {
						startMap(country.getName(), country.getSize(), country.getLat(), country.getLon());
					} else {
						// The sites file is fetched in the background, and the map opens only when
						// the download reports success; a failure shows the user nothing.
						new AsyncTask<Void, Void, Boolean>() {

							@Override
							protected Boolean doInBackground(Void... params) {
								Boolean ret;
								try {
									// The country directory must exist before the sites file is
									// written into it.
									File countryDir = new File(Helper.getAppDir() + country.getName());
									if (!countryDir.exists()) {
										countryDir.mkdirs();
									}
									
									String url = GlobalSettings.DOWNLOAD_URL + "/" + country.getName() + "/" + country.getName() + ".sites";
									// The destination is relative, in the same name/name.sites
									// form that hasSites looks for, so a later click skips the
									// download.
									String destination = country.getName() + "/" + country.getName() + ".sites";
									ret = Downloader.download(url, destination);
								} catch (Exception e) {
									e.printStackTrace();
									ret = false;
								}
								return ret;
							}
							
							@Override
							protected void onPostExecute(Boolean ret) {
								if (ret) {
									startMap(country.getName(), country.getSize(), country.getLat(), country.getLon());
								}
							}
						}.execute();
					}
				}
			});
		}
	}

	/**
	 * Passes the country name, size and coordinates to MapActivity as intent extras under these
	 * four keys.
	 */
	private void startMap(String country, long size, float lat, float lon) {
		L.d(this, "start map");
		Intent intent = new Intent(this, MapActivity.class);
		intent.putExtra("country", country);
		intent.putExtra("size", size);
		intent.putExtra("lat", lat);
		intent.putExtra("lon", lon);
		startActivity(intent);
	}
	
	/**
	 * Opens the system downloads list; the view argument is not used.
	 */
	public void showDownload(View view) {
		Intent i = new Intent();
		i.setAction(DownloadManager.ACTION_VIEW_DOWNLOADS);
		startActivity(i);
	}
	
	 /**
	  * Shows the about layout in a dialog without a title; requestFeature comes before
	  * setContentView because window features must be requested before content is added.
	  */
	 public void showAbout(View view) {
		 Dialog aboutDialog = new Dialog(this);
		 aboutDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		 View aboutView = this.getLayoutInflater().inflate(R.layout.about, null);
		 aboutDialog.setContentView(aboutView);
		 aboutDialog.show();
	 }

}
