package com.peltario.appAstun.funciones;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.content.ContextCompat;

/**
 * Delivers the newest last known location of the enabled providers to onLocationReceived, on the
 * calling thread. Without a last fix it asks the best enabled provider for one update, delivered on
 * the main looper, so any thread may call it. Without a context, permission or provider it delivers
 * null.
 */
public abstract class LocationFunctions {

    public abstract void onLocationReceived(Location location);

    public void getLocation(Context context) {
        Location ubicacion = null;

        if (context != null
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            if (locationManager != null) {
                for (String proveedor : locationManager.getProviders(true)) {
                    Location ultima = locationManager.getLastKnownLocation(proveedor);
                    if (ultima != null && (ubicacion == null || ultima.getTime() > ubicacion.getTime())) {
                        ubicacion = ultima;
                    }
                }

                String proveedor = locationManager.getBestProvider(new Criteria(), true);
                if (ubicacion == null && proveedor != null) {
                    locationManager.requestSingleUpdate(proveedor, new LocationListener() {
                        @Override
                        public void onLocationChanged(Location location) {
                            onLocationReceived(location);
                        }

                        @Override
                        public void onStatusChanged(String provider, int status, Bundle extras) {
                        }

                        @Override
                        public void onProviderEnabled(String provider) {
                        }

                        @Override
                        public void onProviderDisabled(String provider) {
                        }
                    }, Looper.getMainLooper());
                    return;
                }
            }
        }

        onLocationReceived(ubicacion);
    }
}
