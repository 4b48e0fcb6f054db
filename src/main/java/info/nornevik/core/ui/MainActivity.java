/*
 * Picks the first screen at launch from the nornevikPrefs preferences, starts it, and finishes so
 * it leaves no entry behind.
 */
package info.nornevik.core.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import info.nornevik.core.util.TMApplication;

public class MainActivity extends AppCompatActivity {

  private final TMApplication application;

  public MainActivity() {
    application = TMApplication.getInstance();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Intent intent;
    SharedPreferences sharedPrefs = getSharedPreferences("nornevikPrefs", Context.MODE_PRIVATE);
    String deeplinkClass = sharedPrefs.getString("currentClass", "");
    String firstUpdateDate = sharedPrefs.getString("lastUpdateStaging", "");
    // An empty lastUpdateStaging marks a first launch, which writes veryFirstRun as false, calls
    // downloadUpdate(true) and opens onboarding. Otherwise a stored currentClass name is opened,
    // and a missing or unresolvable name falls back to MainMapActivity.
    if (TextUtils.isEmpty(firstUpdateDate)) {
      SharedPreferences.Editor editor = sharedPrefs.edit();
      editor.putBoolean("veryFirstRun", false);
      editor.apply();
      application.downloadUpdate(true);
      intent = new Intent(this, OnboardingActivity.class);
    } else if (!TextUtils.isEmpty(deeplinkClass)) {
      try {
        intent = new Intent(this, Class.forName(deeplinkClass));
      } catch (ClassNotFoundException err) {
        err.printStackTrace();
        intent = null;
      }
    } else {
      intent = null;
    }
    if (intent == null) {
      intent = new Intent(this, MainMapActivity.class);
    }
    startActivity(intent);
    finish();
  }
}
