package com.peltario.appAstun.funciones;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import androidx.core.content.ContextCompat;

/**
 * Delivers the newest last known location of the enabled providers to onLocationReceived, on the
 * calling thread, so it needs no Looper. Without a context, permission or fix it delivers null.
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
            }
        }

        onLocationReceived(ubicacion);
    }
}
