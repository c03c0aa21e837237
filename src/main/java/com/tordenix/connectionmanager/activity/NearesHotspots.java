package com.tordenix.connectionmanager.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.IntentSender;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.tordenix.connectionmanager.R;
import com.tordenix.connectionmanager.Utils.LogHelper;
import com.tordenix.connectionmanager.Utils.MapHelper;
import com.tordenix.connectionmanager.Utils.T;
import com.tordenix.connectionmanager.Utils.Utils;
import com.tordenix.connectionmanager.map.MyLocation;
import com.tordenix.connectionmanager.map.WiFiPointsOverlay;
import com.tordenix.connectionmanager.services.CheckInternetService;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the device position and up to three nearest hotspots on a map. Fixes come from the Play
 * services LocationClient when it was available at creation, and otherwise from the
 * LocationManager's best provider. Both listener interfaces deliver to gotLocation.
 */
public class NearesHotspots extends MapActivity 
	implements LocationListener, 
	com.google.android.gms.location.LocationListener,
	GooglePlayServicesClient.ConnectionCallbacks,
	GooglePlayServicesClient.OnConnectionFailedListener 
{
	
	ProgressDialog dialog;
	Handler handler;
	Handler wifiStatusHandler;
	
	private List<int[]> coordinates;
	private List<String> address;
	private final int numberOfPoints = 3;
	
	private boolean isPlayServiceAvailable;
	private LocationManager locationManager;	
	private LocationClient playServiceLocationClient;
	private LocationRequest playServiceLocationRequest;
	private boolean myLocationEnabled;
	
	private static final int UPDATE_INTERVAL = 10000;
	private static final int UPDATE_FAST_INTERVAL = 1000;
	private static final int UPDATE_DISTANCE = 0;
	private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;
	
	boolean wifiWasDisabled = false;
	boolean paused = false;
	
	/**
	 * Runs for every fix from either source. It dismisses the progress dialog on the first call
	 * and rebuilds coordinates and address from scratch each time.
	 */
	public MyLocation.LocationResult locationResult = new MyLocation.LocationResult()
	{
	    @Override
	    public void gotLocation(Location location)
	    {
	    	if (dialog != null)
			{
				dialog.dismiss();
				dialog = null;
			}
	    	
	    	if(location != null)
	    	{
	    		float lat = (float) location.getLatitude();
	    		float lng = (float) location.getLongitude();
	    		
	    		// Converts to microdegrees for GeoPoint, for example 54.687 becomes 54687000. The
	    		// value is cast to float first, so low digits can be lost.
	    		int latInt = (int) (lat * 1E6);
	    		int lngInt = (int) (lng * 1E6);
	 	    			    		    			    		
	    		//Get nearest points
	    		List<String> result = MapHelper.getNearestPoints(NearesHotspots.this, numberOfPoints, lat, lng);
	    			    			    		
	    		LogHelper.d(NearesHotspots.this, "Results: " + result.size(), 1);
	    		coordinates = new ArrayList<int[]>();
	    		// Index 0 always holds the device position and hotspots follow, so address.get(i -
	    		// 1) belongs to coordinates.get(i).
	    		coordinates.add(new int[] {latInt, lngInt});
	    		address = new ArrayList<String>();
	    		DecimalFormat form = MapHelper.getDecimalFormat();	    		
	    		for (int i = 0; i < result.size(); i++)
	    		{	    			
	    			// Each result is read as "lng;lat;address": values[0] is longitude and
	    			// values[1] is latitude. Entries with fewer than three fields or with
	    			// unparsable numbers are skipped, so coordinates can hold fewer than four
	    			// points.
	    			String [] values = result.get(i).split(";");
	    			if (values.length >= 3)
	    			{
		    			try 
		    			{
		    				// Convert String values to Float
					    	Float latPoint = form.parse(values[1]).floatValue();
					    	Float lngPoint = form.parse(values[0]).floatValue();
					    							    	
							coordinates.add(new int[] {(int) (latPoint * 1E6), (int) (lngPoint * 1E6)});
							address.add(values[2]);
							
						} catch (ParseException e) {
							continue;
						}
												
						LogHelper.d(NearesHotspots.this, "Nearest point: " + result.get(i), 1);
	    			}
	    		}
	    	
	    		// Drawing is left to the handler created in onCreate, which runs on the thread
	    		// that created it.
	    		handler.sendEmptyMessage(1);	    		 
	    	}   	
	    }
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nearest);
		
		//Initialize the handler responsible for the re-drawing the overlays
		handler = new Handler() 
		{
			@Override
		    public void handleMessage(Message msg) 
		    {
				// Show the new overlay items
				if (coordinates.size() > 0) {
					showOverlays(coordinates);
				}
			}
		};
		
		wifiStatusHandler = new Handler()
		{
			@Override
            public void handleMessage(Message msg) {
				// A nonzero arg1 from CheckInternetService turns Wi-Fi off, but only while the
				// screen is not paused and the device is connected to T.WIFI_NAME. The flag lets
				// onPause turn Wi-Fi back on.
				if (msg.arg1 != 0 && !paused)
				{
					WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
					if (wifi.isWifiEnabled())
					{
						WifiInfo wifiInfo = wifi.getConnectionInfo();
						if (T.WIFI_NAME.equals(Utils.getNormilizedName(wifiInfo.getSSID())))
						{
							wifi.setWifiEnabled(false);
							wifiWasDisabled = true;
						}
					}
				}
            }
		};
		
		//android.location
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		
		//play services
		// Create the LocationRequest object
        playServiceLocationRequest = LocationRequest.create();
        playServiceLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        playServiceLocationRequest.setInterval(UPDATE_INTERVAL);
        playServiceLocationRequest.setFastestInterval(UPDATE_FAST_INTERVAL);
        
        //play services location client
		playServiceLocationClient = new LocationClient(this, this, this);
		
		// The location source is chosen once per creation. Play services becoming available or
		// unavailable later does not switch it.
		isPlayServiceAvailable = servicesConnected();		
	}
	
	/*
     * Force refresh when user orientation is changed.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
            
            //Show a progress and refresh the position
            showCurrentLocation();
    }
		
	@Override
	protected void onResume() 
	{
		super.onResume();
		paused = false;
		showCurrentLocation();
	}
	
	/**
	 * Runs on every resume and on every configuration change. Each call starts a new check thread
	 * and a new dialog in place of any still showing, which the first fix or onPause dismisses.
	 */
	private void showCurrentLocation()
	{
		if (dialog != null)
		{
			dialog.dismiss();
		}
		
		CheckInternetService t = new CheckInternetService(this, wifiStatusHandler);
		t.start();
		
		//Show a progress and refresh the position
		dialog = ProgressDialog.show(this, "", 
				this.getResources().getString(R.string.detecting_position, true),	false);
		dialog.show();
		
		//Get my location		
		enableMyLocation(false);
	}
	
	protected void showOverlays(List<int[]> coordinates) {
		
		// Find the bounds of the points from the coordinates array
		int minLat = 81000000;
		int maxLat = -81000000;
			
		int minLon = 181000000;
		int maxLon = -181000000;
		List<GeoPoint> mPoints = new ArrayList<GeoPoint>();
		MapView myMapView = (MapView) findViewById(R.id.mapview);
		MapController myMapController = myMapView.getController();
		Drawable drawable_a = this.getResources().getDrawable(R.drawable.icon_a);
		Drawable drawable_b = this.getResources().getDrawable(R.drawable.icon_b);
		Drawable drawable_c = this.getResources().getDrawable(R.drawable.icon_c);
		Drawable currentPosition =  getResources().getDrawable(R.drawable.point_current);
		WiFiPointsOverlay overlay_a = new WiFiPointsOverlay(drawable_a, myMapView);
		WiFiPointsOverlay overlay_b = new WiFiPointsOverlay(drawable_b, myMapView);
		WiFiPointsOverlay overlay_c = new WiFiPointsOverlay(drawable_c, myMapView);
		WiFiPointsOverlay current = new WiFiPointsOverlay(currentPosition, myMapView);
		OverlayItem overlayitem;
		
		int x;
		int y;

		// Put a pin point at the current position and points A-C.
		for (int i=0; i<coordinates.size(); i++) {
			x = coordinates.get(i)[0];
			y = coordinates.get(i)[1];
			
			// A point is skipped if either coordinate is exactly zero. It then adds no pin and
			// does not affect the bounds.
			if (x != 0 && y != 0) {
				if (minLat > x) {
					minLat = x;
				}
				if (maxLat < x) {
					maxLat = x;
				}
				if (minLon > y) {
					minLon = y;
				}
				if (maxLon < y) {
					maxLon = y;
				}
				
				mPoints.add(new GeoPoint(x, y));
				
				if (i == 0)
				{
					overlayitem = new OverlayItem(new GeoPoint(x, y), getResources().getString(R.string.current_position), "");
				}
				else
				{
					overlayitem = new OverlayItem(new GeoPoint(x, y), getResources().getString(R.string.wifi_title), address.get(i - 1));
				}
					
				// Put a pin.
				if (i == 0) {
					current.addOverlay(overlayitem);
				} else if (i == 1) {
					overlay_a.addOverlay(overlayitem);
				} else if (i == 2) {
					overlay_b.addOverlay(overlayitem);
				} else if (i == 3) {
					overlay_c.addOverlay(overlayitem);					
				}				
			}
		}
		
		//Align the map to show all points
		float K = (float) 1.0;
		// With K = 1 the span is doubled to leave a margin around the pins, so a latitude span of
		// 10000 becomes 20000. A lone point gives a span of 0.
		myMapController.zoomToSpan((maxLat - minLat) + (int)((maxLat - minLat) * K), (maxLon - minLon) + (int)((maxLon - minLon) * K));
		myMapController.animateTo(new GeoPoint((maxLat + minLat)/2, (maxLon + minLon)/2));

		List<Overlay> mapOverlays = myMapView.getOverlays();		
		// Clearing first keeps pins from earlier fixes from piling up. The overlays are added c,
		// b, a and then current, so the current position is drawn on top, and current is added
		// only when at least one hotspot overlay exists.
		mapOverlays.clear();
		
		// Add Overlay to draw points.
		if (overlay_c.size() > 0) {
			mapOverlays.add(overlay_c);
		}
		
		if (overlay_b.size() > 0) {
			mapOverlays.add(overlay_b);
		}
		
		if (overlay_a.size() > 0) {
			mapOverlays.add(overlay_a);
		}
		
		if (mapOverlays.size() > 0)
		{
			mapOverlays.add(current);
		}
	}
	
	@Override
	protected void onStart() 
	{
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() 
	{
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
	
	@Override
	protected void onPause() 
	{		
		super.onPause();		
		paused = true;
		
		if (dialog != null)
		{
			dialog.dismiss();
			dialog = null;
		}
		
		disableMyLocation();
		if (wifiWasDisabled)
		{
			WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			wifi.setWifiEnabled(true);
			wifiWasDisabled = false;
		}
	}
	
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
	
	/**
	 * centerAtFirstFix is ignored. The return value comes from the provider selection alone.
	 */
	public synchronized boolean enableMyLocation(boolean centerAtFirstFix) 
	{
	    return enableBestAvailableProvider();
	}
	
	//android.location region	
	@Override
	public void onLocationChanged(Location location) {
	    synchronized (this) {
	      locationResult.gotLocation(location);
	    }
	  }

	  @Override
	  public void onProviderDisabled(String provider) {
	    // If the provider for which we currently have focus has been
	    // disabled then we want to switch to the best available provider.
	    enableBestAvailableProvider();
	  }
	  
	  @Override
	  public void onProviderEnabled(String provider) {
	    // If a better provider than the current provider is now available
	    // then we want to switch to the best available provider.
	    enableBestAvailableProvider();
	  }
	  
	  @Override
	  public void onStatusChanged(String provider, int status, Bundle extras) {
	  }
	  
	  /**
	   * Leaves myLocationEnabled false in every case, so the next enable will connect or register
	   * again.
	   */
	  public synchronized void disableMyLocation() 
	  {
		  if (isPlayServiceAvailable)
		  {
			  if (playServiceLocationClient.isConnected())
			  {
				  playServiceLocationClient.removeLocationUpdates(this);
			  }
			  // Also ends a connection still being made, whose onConnected would request updates.
			  playServiceLocationClient.disconnect();
		  }
		  else
		  {
		    if (myLocationEnabled) 
		    {
		      locationManager.removeUpdates(this);
		    }
		  }
		  myLocationEnabled = false;
	  }
	   
	  private synchronized boolean enableBestAvailableProvider() 
	  {
		  if (isPlayServiceAvailable)
		  {
			  // The flag keeps repeated calls from connecting again. Updates are actually
			  // requested in onConnected once the client has connected.
			  if (!myLocationEnabled)
			  {
				  playServiceLocationClient.connect();
				  myLocationEnabled = true;
			  }
		  }
		  else
		  {
		    Criteria criteria = new Criteria();
		    criteria.setAccuracy(Criteria.ACCURACY_FINE);
		    String bestAvailableProvider = locationManager.getBestProvider(criteria, true);
		    // No enabled provider meets the fine-accuracy criteria, so updates are stopped and
		    // false is returned.
		    if (bestAvailableProvider == null) {
		      disableMyLocation();
		      return false;
		    } else {
		      myLocationEnabled = true;
		      // Requests updates every UPDATE_INTERVAL ms. A minimum distance of 0 means a fix is
		      // delivered even when the device has not moved.
		      locationManager.requestLocationUpdates(bestAvailableProvider, UPDATE_INTERVAL, UPDATE_DISTANCE, this);
		    }
		  }

	    return true;
	}
	//Endregion
	
	//Google location services region	
	private boolean servicesConnected() {
        // Check that Google Play services is available
        int resultCode =
                GooglePlayServicesUtil.
                        isGooglePlayServicesAvailable(this);
        // If Google Play services is available
        if (ConnectionResult.SUCCESS == resultCode) {
            return true;
        } else {
        	return false;
		}
    }

	@Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

        /*
         * Google Play services can resolve some errors it detects.
         * If the error has a resolution, try sending an Intent to
         * start a Google Play services activity that can resolve
         * error.
         */
        if (connectionResult.hasResolution()) {
            try {

                // Start an Activity that tries to resolve the error
                connectionResult.startResolutionForResult(
                        this,
                        CONNECTION_FAILURE_RESOLUTION_REQUEST);

                /*
                 * Thrown if Google Play services canceled the original
                 * PendingIntent
                 */

            } catch (IntentSender.SendIntentException e) {

                // Log the error
                e.printStackTrace();
            }
        } else {
            return;
        }
    }

	@Override
    public void onConnected(Bundle arg0) {

        // Runs only after connect() succeeds, so it uses the high-accuracy request with a 10 s
        // interval and a 1 s fastest interval.
        playServiceLocationClient.requestLocationUpdates(playServiceLocationRequest, this);     
    }

	@Override
    public void onDisconnected() {
    }
	//Endregion
}
