/*
 * Extends the mapsforge map view to detect zoom changes. After each draw it compares the current
 * zoom level with the level seen at the previous draw and reports a rise or fall to the registered
 * listener, if one is set.
 */
package com.fenrivo.travel;

import android.content.Context;
import android.graphics.Canvas;

import org.mapsforge.map.android.view.MapView;

public class MyMapView extends MapView {

	/**
	 * -1 marks that no draw has happened yet.
	 */
	private int oldZoomLevel = -1;
	
	public MyMapView(Context context) {
		super(context);
	}

	
	public int getZoomLevel() {
		return getModel().mapViewPosition.getZoomLevel();
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		
		// The first draw only records the level, so the initial zoom fires no event.
		if (oldZoomLevel == -1) {
			oldZoomLevel = getZoomLevel();
		}
		
		if (oldZoomLevel < getZoomLevel()) {
			L.d(this, "zoomed in");
			if (zoomListener != null) {
				zoomListener.onZoomedIn(oldZoomLevel, getZoomLevel());
			}
		}
		if (oldZoomLevel > getZoomLevel()) {
			L.d(this, "zoomed out");
			if (zoomListener != null) {
				zoomListener.onZoomedOut(oldZoomLevel, getZoomLevel());
			}			
		}
		// For example, a level of 10 at one draw and 12 at the next gives onZoomedIn(10, 12), and
		// 12 is then kept for the next comparison.
		oldZoomLevel = getZoomLevel();
	}

	
	private OnZoomInListener zoomListener;
	public void setZoomListener(OnZoomInListener zoomListener) {
		this.zoomListener = zoomListener;
	}

}
