// Stand-in for Google Maps v1's MapView: it keeps the overlays, the zoom span and the centre that
// the app asks for, and draws no map.
package com.google.android.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController();

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public GeoPoint getMapCenter() {
		return controller.center;
	}

	/**
	 * Gives the last requested span; the real view reports the span it shows.
	 */
	public int getLatitudeSpan() {
		return controller.latSpanE6;
	}
}
