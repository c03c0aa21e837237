// Stand-in for Google Maps v1's OverlayItem: a pin's point, title and text.
package com.google.android.maps;

public class OverlayItem {
	private final GeoPoint point;
	/**
	 * No getter here; the real class has getTitle.
	 */
	private final String title;
	private final String snippet;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		this.point = point;
		this.title = title;
		this.snippet = snippet;
	}

	public GeoPoint getPoint() {
		return point;
	}

	public String getSnippet() {
		return snippet;
	}
}
