package com.lormevik.aylasdk;

import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;

/**
 * Latitude and longitude pair where 0.0 marks "no location acquired".
 */
public class FGLLocation {

    private double mLatitude;
    private double mLongitude;

    public FGLLocation() {
        this(0.0, 0.0);
    }

    public FGLLocation(double latitude, double longitude) {
        this.mLatitude = latitude;
        this.mLongitude = longitude;
    }


    /**
     * Never returns null. It falls back to (0, 0) when the manager is null, when neither GPS nor
     * network is enabled, or when no last known location exists.
     */
    public static FGLLocation getLatestLocation(LocationManager locationManager) {

        FGLLocation newInstance = new FGLLocation();
        if (locationManager == null) {
            return newInstance;
        }

        // check GPS state
        boolean isGPSEnabled
                = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        // check network state
        boolean isNetworkEnabled
                = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        // exit, if not enabled any provider
        if (!isGPSEnabled && !isNetworkEnabled) {
            return newInstance;
        }

        // choose provider
        Criteria criteria = new Criteria();
        // The second argument is true, so only currently enabled providers are considered.
        String provider = locationManager.getBestProvider(criteria, true);

        // get last know location
        Location location = locationManager.getLastKnownLocation(provider);
        if (location == null) {
            return newInstance;
        }

        newInstance = new FGLLocation(location.getLatitude(), location.getLongitude());
        return newInstance;
    }


    /**
     * check if location was gotten
     * @return true: get location false: no location was gotten
     */
    public boolean isAcquired() {
        // A fix with either coordinate exactly 0.0, on the equator or the prime meridian, also
        // counts as not acquired.
        return (mLatitude != 0.0 && mLongitude != 0.0);
    }

    /**
     * get latitude if location was gotten
     * @return latitude / null: location was not gotten
     */
    public Double getLatitude() {
        // Boxed Double so that null can signal "not acquired".
        return isAcquired() ? mLatitude : null;
    }

    /**
     * get longitude if location was gotten
     * @return longitude / null: location was not gotten
     */
    public Double getLongitude() {
        return isAcquired() ? mLongitude : null;
    }
}
