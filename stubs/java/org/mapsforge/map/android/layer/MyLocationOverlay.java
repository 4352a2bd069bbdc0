/*
 * Stand-in for mapsforge's MyLocationOverlay, which the served mapsforge 0.6.0 no longer has:
 * written from MapActivity's calls, not from mapsforge's source. A layer that takes the device's
 * position from LocationManager, draws the given bitmap there and, with snapping on, centres the
 * map on it.
 */
package org.mapsforge.map.android.layer;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.model.DisplayModel;
import org.mapsforge.map.model.MapViewPosition;

public class MyLocationOverlay extends Layer implements LocationListener {
	private final LocationManager locationManager;
	private final MapViewPosition mapViewPosition;
	private final Marker marker;
	private boolean snapToLocationEnabled;
	private boolean centerAtNextFix;

	public MyLocationOverlay(Context context, MapViewPosition mapViewPosition, Bitmap bitmap) {
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		this.mapViewPosition = mapViewPosition;
		this.marker = new Marker(null, bitmap, 0, 0);
	}

	public void setSnapToLocationEnabled(boolean snapToLocationEnabled) {
		this.snapToLocationEnabled = snapToLocationEnabled;
	}

	/** Listens to every enabled provider, starting from its last known position. */
	public boolean enableMyLocation(boolean centerAtFirstFix) {
		this.centerAtNextFix = centerAtFirstFix;
		boolean enabled = false;
		for (String provider : this.locationManager.getProviders(true)) {
			this.locationManager.requestLocationUpdates(provider, 0, 0, this);
			Location last = this.locationManager.getLastKnownLocation(provider);
			if (last != null) {
				onLocationChanged(last);
			}
			enabled = true;
		}
		return enabled;
	}

	public void disableMyLocation() {
		this.locationManager.removeUpdates(this);
	}

	@Override
	public synchronized LatLong getPosition() {
		return this.marker.getLatLong();
	}

	@Override
	public synchronized void setDisplayModel(DisplayModel displayModel) {
		super.setDisplayModel(displayModel);
		this.marker.setDisplayModel(displayModel);
	}

	@Override
	public synchronized void draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point topLeftPoint) {
		// Only the marker is drawn; mapsforge's own MyLocationOverlay also draws a circle showing
		// the fix's accuracy around it.
		if (this.marker.getLatLong() != null) {
			this.marker.draw(boundingBox, zoomLevel, canvas, topLeftPoint);
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		LatLong latLong = new LatLong(location.getLatitude(), location.getLongitude());
		synchronized (this) {
			this.marker.setLatLong(latLong);
		}
		if (this.snapToLocationEnabled || this.centerAtNextFix) {
			this.centerAtNextFix = false;
			this.mapViewPosition.setCenter(latLong);
		}
		requestRedraw();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
