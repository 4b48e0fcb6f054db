package info.nornevik.adl.lite.provider;

import android.content.UriMatcher;
import android.net.Uri;

import info.nornevik.core.provider.VehicleProvider;

/**
 * Binds the vehicle provider to this app's authority.
 */
public class AdlVehicleProvider extends VehicleProvider {
  static{
    vehicleUri = Uri.parse("content://info.nornevik.adl.lite.provider.vehicle/vehicles");

    uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    // 1 matches all vehicles. 2 matches one, such as vehicles/5.
    uriMatcher.addURI("info.nornevik.adl.lite.provider.vehicle", "vehicles", 1);
    uriMatcher.addURI("info.nornevik.adl.lite.provider.vehicle", "vehicles/*", 2);
  }
}
