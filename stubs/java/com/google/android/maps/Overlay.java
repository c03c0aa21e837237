// Stand-in for Google Maps v1's Overlay: something drawn over the map (nothing is drawn here).
package com.google.android.maps;

public abstract class Overlay {
}
