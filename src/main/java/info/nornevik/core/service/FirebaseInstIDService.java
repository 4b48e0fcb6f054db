/*
 * Handles refreshes of the Firebase instance-ID token: it fetches the new token, saves it under
 * "fcmToken" in the private "nornevikPrefs" preferences, then calls app.pushStatus().
 */
package info.nornevik.core.service;

import android.content.SharedPreferences;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import info.nornevik.core.util.TMApplication;

public class FirebaseInstIDService extends FirebaseInstanceIdService {

    private final TMApplication app = TMApplication.getInstance();

    public FirebaseInstIDService() {
    }

    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        SharedPreferences sharedPreferences = getSharedPreferences("nornevikPrefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("fcmToken", refreshedToken);
        // commit() writes synchronously, so the new token is stored before pushStatus runs.
        editor.commit();

        app.pushStatus();
    }
}
