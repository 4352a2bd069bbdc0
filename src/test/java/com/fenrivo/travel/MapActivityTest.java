package com.fenrivo.travel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.view.ViewGroup;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.reader.MapFile;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {

	@Test
	public void opensCountryWithWorldLayer() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// the main menu's first start puts world.map into the app folder
		Robolectric.buildActivity(MainMenuActivity.class).setup();

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapActivity.class);
		intent.putExtra("country", "Iceland");
		intent.putExtra("size", 1536L);
		intent.putExtra("lat", 64.9f);
		intent.putExtra("lon", -18.6f);
		MapActivity activity = Robolectric.buildActivity(MapActivity.class, intent).setup().get();

		MyMapView mapView = (MyMapView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(5, mapView.getZoomLevel());
		assertEquals(64.9, mapView.getModel().mapViewPosition.getCenter().latitude, 0.001);
		Layer bottom = mapView.getLayerManager().getLayers().get(0);
		assertTrue(bottom instanceof TileRendererLayer);
		MapFile mapFile = (MapFile) ((TileRendererLayer) bottom).getMapDataStore();
		assertEquals(new File(Helper.getAppDir(), "world.map").length(), mapFile.getMapFileInfo().fileSize);
	}
}
