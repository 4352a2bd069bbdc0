/*
 * Callback that MyMapView invokes with the previous and the new zoom level.
 */
package com.fenrivo.travel;

public interface OnZoomInListener {

	void onZoomedIn(int oldZoomLevel, int newZoomLevel);

	void onZoomedOut(int oldZoomLevel, int newZoomLevel);
}
