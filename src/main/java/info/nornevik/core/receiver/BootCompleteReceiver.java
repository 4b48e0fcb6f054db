/*
 * On any broadcast it receives, with no check of the intent's action, starts GeofenceAddService so
 * the favourite-stop geofences are registered with location services again.
 */
package info.nornevik.core.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import info.nornevik.core.service.GeofenceAddService;

public class BootCompleteReceiver extends BroadcastReceiver {

    public BootCompleteReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Geofences are lost on reboot, so register them again
        Intent addIntent = new Intent(context, GeofenceAddService.class);
        context.startService(addIntent);
    }
}
