/*
 * Finds the device position by polling the last known location every 500 ms until a stop rule
 * fires, then hands the result to a callback once. init stores the callback, requests network and
 * GPS updates, adds a satellite-status listener and starts the polling runnable. Each poll reads
 * the position through getLocation, while the status listener keeps sat_count current for
 * needToStop. On stopping, the listeners are removed and the callback gets the last position read,
 * which can be null.
 */
package com.welratro.client.util;

import android.content.Context;
import android.location.Criteria;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

import java.util.Iterator;

public class MyLocation {
	public Context context;
	private static final int iteration_timeout_step = 500;
	private static final int min_gps_sat_count = 5;
    private LocationManager myLocationManager;
    private Location bestLocation = null;
    /**
     * Created with the object, so it posts to the Looper of the constructing thread; polling and
     * the callback run there.
     */
    private Handler handler = new Handler();
    private boolean gps_enabled = false;
    private int counts = 0;
    private int sat_count = 0;
    LocationResult locationResult;
    
    private Runnable showTime = new Runnable() {
        public void run() {
                boolean stop = false;
                counts++;
                // give up if more than 1 minute and no satisfactory fix found
                if (counts > 120)
                        stop = true;
                
                bestLocation = getLocation(context);
                // With GPS on, a missing fix keeps polling until the 120 limit ends it.
                if ((bestLocation == null) && gps_enabled && !stop) {
                	handler.postDelayed(this, iteration_timeout_step);
                    return;
                }
                
                //stop locating if we came here through timeout or GPS location fixed
                if (stop || needToStop()) {
                    // Listeners are removed before the callback so providers stop sending updates
                    // once the result is given.
                    myLocationManager.removeUpdates(gpsLocationListener);
                    myLocationManager.removeUpdates(networkLocationListener);
                    myLocationManager.removeGpsStatusListener(gpsStatusListener);
                    // Reset here because init resets counts but not sat_count, so the next run
                    // starts from zero.
                    sat_count = 0;
                    locationResult.gotLocation(bestLocation);
                } else {
                	handler.postDelayed(this, iteration_timeout_step);
                }
        	
                
        }
    };

    /**
     * Example: counts 4 gives false whatever sat_count is; counts 10 with 5 satellites gives true;
     * counts 39 with 4 gives false; counts 40 with 3 gives true.
     */
    private Boolean needToStop(){
// STOPPING RULES
// 1. GPS disabled: stop
// 2. <5 iter: go
// 3. satCount >= MIN_GPS_SAT_COUNT: stop
// 4. iterCount >= 40 and satCount >= 3: stop
// 5. otherwise, go
       if (gps_enabled == false)
            return true;
       if (counts <= 4)
              return false;
       if (sat_count < min_gps_sat_count) {
             if (counts >= 40 && sat_count >= 3)
                   return true;
             return false;
       }
       return true;
    }
    
    public void init(Context ctx, LocationResult result) {
    	context = ctx;
    	locationResult = result;
    	myLocationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        gps_enabled = myLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        bestLocation = null;
        counts = 0;
        myLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, networkLocationListener);
        myLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gpsLocationListener);
        myLocationManager.addGpsStatusListener(gpsStatusListener);
        // The first poll runs after 500 ms; showTime reschedules each later one itself.
        handler.postDelayed(showTime, iteration_timeout_step);
    }

    /**
     * Asks for the best enabled provider with fine accuracy and returns its last cached fix
     * without waiting for a new one; errors are printed and give null.
     */
    public static Location getLocation(Context context) {
    	Location l = null;
    	try {
	    	LocationManager lm = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
	    	Criteria criteria = new Criteria();
	    	criteria.setAccuracy(Criteria.ACCURACY_FINE);
	    	criteria.setAltitudeRequired(false);
	    	criteria.setBearingRequired(false);
	    	criteria.setCostAllowed(true);
	    	String strLocationProvider = lm.getBestProvider(criteria, true);
	    	l = lm.getLastKnownLocation(strLocationProvider);
    	} catch (Exception e) { e.printStackTrace(); }
        return l;
    }
    
    public final GpsStatus.Listener gpsStatusListener = new GpsStatus.Listener() {
        public void onGpsStatusChanged(int event) {
          try {
          switch (event) {
            case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                GpsStatus status = myLocationManager.getGpsStatus(null);
                Iterable<GpsSatellite> satellites = status.getSatellites();
                // Zeroed before counting so the value reflects only the satellites in this status
                // report.
                sat_count = 0;
                Iterator<GpsSatellite> satI = satellites.iterator();
                while(satI.hasNext()) {
                  GpsSatellite satellite = satI.next();
                  sat_count++;
                }          
                break;         
          }
          } catch (Exception e) {
        	  e.printStackTrace();
        	  // Setting the count above the minimum of 5 makes needToStop stop polling once more
        	  // than four polls have run.
        	  sat_count = min_gps_sat_count + 1;
          }
        }
      };

      /**
       * Updates are ignored; positions are read through getLastKnownLocation during polling.
       */
      public final LocationListener gpsLocationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
        }

        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
      };

      public final LocationListener networkLocationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
        }

        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
      };
      
      /**
       * Inside this class the name LocationResult resolves to this nested type, so init takes
       * MyLocation.LocationResult rather than the package-level class.
       */
      public static abstract class LocationResult{
  		public abstract void gotLocation(Location location);
  	  }
}
