/*
 * Waits for a location fix and hands it to a LocationResult callback. init registers network and
 * GPS location listeners plus a GPS status listener, then starts a Handler tick every 500 ms. Each
 * tick reads the last known location from the best enabled provider and keeps ticking while there
 * is none and GPS is on. Once a location exists, or GPS is off, needToStop decides using the
 * satellite count kept by the status listener. On stop, or after 200 ticks, it unregisters all
 * three listeners and calls gotLocation, with null if no location was found. init must run before
 * the first tick, since the tick uses the context and manager that init sets.
 */
package com.tordenix.connectionmanager.map;

import android.content.Context;
import android.location.Criteria;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.tordenix.connectionmanager.Utils.T;

import java.util.Iterator;

public class MyLocation {
	public Context context;
	LocationResult locationResult;
	private LocationManager myLocationManager;
	private Location bestLocation = null;
	/**
	 * Created with the object, so it binds to the Looper of the constructing thread and every tick
	 * runs on that thread.
	 */
	private Handler handler = new Handler();
	private boolean gps_enabled = false;

    //this is the timeout settings
	private static final int iteration_timeout_step = 500;
	private int counts = 0;

    //this is minimum satellites count to stop listening before timeout
    private static final int min_gps_sat_count = 5;
    //this is actual satellites count (it can be less then min after timeout)
    private int sat_count = 0;

    //timer handler
	private Runnable showTime = new Runnable() {
		@Override
		public void run() {
            boolean stop = false;

            counts++;
            Log.d(T.DEBUG_MESSAGE, "!!!!!!! count "+counts);
            if (counts> 200){
                stop = true;
            }

            // The location comes from this poll, not from the listeners, whose onLocationChanged
            // does nothing.
            bestLocation = getLocation(context);
            // With GPS off and no location this falls to the else branch, where needToStop returns
            // true and null is delivered.
            if (bestLocation == null && gps_enabled && !stop){
                //continue waiting for location
               handler.postDelayed(this, iteration_timeout_step);
            } else {
                if (stop || needToStop()){
                    //stop listening
                    myLocationManager.removeUpdates(gpsLocationListener);
                    myLocationManager.removeUpdates(networkLocationListener);
                    myLocationManager.removeGpsStatusListener(gpsStatusListener);
                    // Reset so the next init starts its satellite count from zero.
                    sat_count = 0;
                    //stop the cycle
                    //We need to now show what we got...
                    locationResult.gotLocation(bestLocation);
                }else{
                    //Got location but not finish satellites search
                    //timeout didn't end...
                    //continue to check for location
                    handler.postDelayed(this, iteration_timeout_step);
                }
            }
		}
	};

    /**
     * With GPS on, the first 4 ticks (about 2 s) always continue. After that, 5 or more satellites
     * stop at once, and from tick 40 (about 20 s) 3 or 4 satellites are enough. Example: 4
     * satellites at tick 10 keep waiting but stop at tick 40, while 2 satellites keep waiting
     * until the 200-tick cap.
     */
    private Boolean needToStop(){
        if (!gps_enabled){
            return true;
        }else{
            if (counts<=4){
                //always wait some time
                return false;
            }else if (sat_count < min_gps_sat_count){
                if (counts >= 40 && sat_count >= 3){
                    return true;
                }else{
                    return false;
                }
            }else{
                return true;
            }
        }
    }

    //this is GPS satellites handler that counts the satellites every time the status changes
    public final GpsStatus.Listener gpsStatusListener = new GpsStatus.Listener() {
        // Recounts on every satellite status event, counting each satellite the status lists;
        // other events leave the count unchanged.
        public void onGpsStatusChanged(int event) {
            try {
                switch (event) {
                    case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                        GpsStatus status = myLocationManager.getGpsStatus(null);
                        Iterable<GpsSatellite> sats = status.getSatellites();
                        sat_count = 0;
                        Iterator<GpsSatellite> satI = sats.iterator();

                        while(satI.hasNext()) {
                            GpsSatellite satellite = satI.next();
                            sat_count++;
                        }
                        break;
                }
            }catch (Exception ex){
                ex.printStackTrace();

                // Pushing the count past the minimum makes needToStop stop waiting for satellites
                // once its first 4 ticks are over.
                sat_count = min_gps_sat_count+1;//if something happen - just ignore the sats count
            }
        }
    };

    /**
     * All callbacks are empty; registering it only requests GPS fixes, which the tick reads back
     * through getLastKnownLocation.
     */
    public final LocationListener gpsLocationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	/**
	 * The same empty listener, for the network provider.
	 */
	public final LocationListener networkLocationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	/**
	 * Resets counts and bestLocation and reads gps_enabled once, so a GPS provider switched on
	 * later does not change it for this wait.
	 */
	public void init(Context context, LocationResult result) {
		this.context = context;
		locationResult = result;

		myLocationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
		gps_enabled = myLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		bestLocation = null;
		counts = 0;
		
		// register for network and GPS updates
		myLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0f, networkLocationListener);
		myLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0f, gpsLocationListener);
        myLocationManager.addGpsStatusListener(gpsStatusListener);
        //this just starts the timeout
		handler.postDelayed(showTime, iteration_timeout_step);
	}

	/**
	 * Receives null when the wait ends without any location.
	 */
	public static abstract class LocationResult {
		public abstract void gotLocation(Location location);
	}

	/**
	 * Picks the best enabled provider for fine accuracy without altitude or bearing, and returns
	 * its cached last location without waiting for a new fix. Any exception, such as when
	 * getBestProvider finds no enabled provider, gives null.
	 */
	public static Location getLocation(Context context) {
		Location result = null;

		try {
			LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			Criteria c = new Criteria();
			c.setAccuracy(Criteria.ACCURACY_FINE);
			c.setAltitudeRequired(false);
			c.setBearingRequired(false);
			c.setCostAllowed(true);
			String strLocationProvider = lm.getBestProvider(c, true);
			result = lm.getLastKnownLocation(strLocationProvider);
			
			if (result == null) {
				result = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			result = null;
		}

		return result;
	}
}
