// Stand-in for Google Maps v1's ItemizedOverlay: a list of pins sharing one marker.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable defaultMarker;

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	/** Places the marker so that its bottom centre stands on the point. */
	protected static Drawable boundCenterBottom(Drawable marker) {
		marker.setBounds(-marker.getIntrinsicWidth() / 2, -marker.getIntrinsicHeight(), marker.getIntrinsicWidth() / 2, 0);
		return marker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/** Called after items are added; the stand-in has nothing to refresh. */
	protected final void populate() {
	}

	/**
	 * Creates a new item on each call; the real one returns items cached by populate.
	 */
	public final Item getItem(int position) {
		return createItem(position);
	}
}
