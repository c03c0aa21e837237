/*
 * One map overlay that draws every added item with the same marker.
 */
package com.tordenix.connectionmanager.map;

import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The pins of one kind (one marker) on the map.
 */
public class WiFiPointsOverlay extends ItemizedOverlay<OverlayItem> {
	private List<OverlayItem> items = new ArrayList<OverlayItem>();

	public WiFiPointsOverlay(Drawable marker, MapView mapView) {
		// boundCenterBottom puts the marker's bottom centre on the item's point, as for a pin.
		super(boundCenterBottom(marker));
	}

	public void addOverlay(OverlayItem item) {
		items.add(item);
		// populate makes the overlay read size and createItem again; without it a new item is not
		// drawn.
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return items.get(i);
	}

	@Override
	public int size() {
		return items.size();
	}
}
