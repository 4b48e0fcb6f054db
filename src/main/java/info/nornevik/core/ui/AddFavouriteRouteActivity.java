/*
 * Shows a nickname form for a favourite route passed in through Intent extras, and on OK writes
 * the route id, names, type and typed nick as one insert through the favourite-route content
 * provider. onCreate reads the extras, wires the keyboard and button listeners, then, when a route
 * id is present, scans the stored favourites matched by res1='' to prefill the nick of a matching
 * route. The row count from that scan also limits adding: in the lite build, outside edit mode,
 * any stored favourite sends the user to the upgrade screen unless the unlimited-routes preference
 * is true, and the activity closes.
 */
package info.nornevik.core.ui;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import info.nornevik.core.R;
import info.nornevik.core.provider.FavouriteRouteProvider;

public class AddFavouriteRouteActivity extends AppCompatActivity {

    private EditText nickInput = null;
    private Button cancelButton = null;
    private Button okButton = null;

    private String routeId = "";
    private String routeShortName = "";
    private String routeLongName = "";
    private String nick = "";
    private int routeType = 0;
    private boolean editMode = false;
    private boolean liteVersion = false;

    // Save the route
    private void saveRoute() {

        // The provider insert runs on a worker thread, and finish() is called straight after
        // start() without waiting for it, so the insert may complete after the activity has
        // closed.
        new Thread(new Runnable() {
            public void run() {

                String nickName = nickInput.getText().toString();

                ContentValues values = new ContentValues();
                values.put("route_id",routeId);
                values.put("short_name",routeShortName);
                values.put("long_name",routeLongName);
                values.put("type",routeType);
                values.put("nick",nickName);

                getContentResolver().insert(FavouriteRouteProvider.contentUri, values);

            }
        }).start();

        finish();
    }

    // Cancel and go back
    private void cancel() {
        finish();
    }

    // Hide the soft keyboard
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the nick field's window token, so it relies on onCreate having assigned nickInput
        // before onResume or onPause call this.
        imm.hideSoftInputFromWindow(nickInput.getWindowToken(), 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_favourite_route);

        liteVersion = getResources().getBoolean(R.bool.is_lite_version);

        Intent intent = getIntent();
        // A missing string extra yields null and overwrites the empty default. The later
        // TextUtils.isEmpty check treats null and empty alike, so without a route id there is no
        // lookup and no upgrade check. The int and boolean extras fall back to 0 and false.
        routeId = intent.getStringExtra("routeId");
        routeShortName = intent.getStringExtra("routeShort");
        routeLongName = intent.getStringExtra("routeLong");
        routeType = intent.getIntExtra("routeType",routeType);
        editMode = intent.getBooleanExtra("edit",editMode);

        TextView nickHeader = (TextView) findViewById(R.id.nick_header);
        nickHeader.setText(getString(R.string.nick_name).toUpperCase());

        nickInput = (EditText) findViewById(R.id.nick);

        if (!TextUtils.isEmpty(nick))
            nickInput.setText(nick);

        nickInput.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if(actionId == EditorInfo.IME_ACTION_DONE)
                    hideKeyboard();

                // Returning false lets the editor carry on with its default handling of the action
                // after the keyboard is hidden.
                return false;
            }
        });

        // Cancel button, go back without saving anything
        cancelButton = (Button) findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cancel();
            }
        });

        // OK button, save favourite route
        okButton = (Button) findViewById(R.id.ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                saveRoute();
            }
        });

        // Do we have a route to add?
        if (!TextUtils.isEmpty(routeId)) {

            // Grab list of favourite routes
            String[] projection = new String[] { "_id", "nick", "short_name", "long_name", "route_id"};
            String selection = "res1=''";

            Cursor cursor = getContentResolver().query(FavouriteRouteProvider.contentUri, projection, selection, null, null);
            int n = 0;
            if(cursor != null && cursor.moveToFirst()) {

                // n counts every row matched by the selection, not only matches for this route.
                // For example, with two stored favourites n is 2 whether or not routeId is among
                // them.
                n = cursor.getCount();

                do {
                    // Index 4 is route_id and index 1 is nick, following the projection order. The
                    // id comparison ignores case.
                    if (routeId.equalsIgnoreCase(cursor.getString(4))) {

                        String name = cursor.getString(1);

                        if (!TextUtils.isEmpty(name))
                            nickInput.setText(name);

                        // Only the first matching row prefills the nick.
                        break;
                    }

                } while (cursor.moveToNext());
            }
            // The cursor is closed on both the empty and the non-empty path. It is null only when
            // the provider returns no cursor.
            if(cursor != null)
                cursor.close();

            // Adding a new route, otherwise just editing
            if (!editMode) {

                // Lite version with favourites already saved: check for the unlimited upgrade
                if (n > 0 && liteVersion) {

                    // Mode 0 is Context.MODE_PRIVATE.
                    SharedPreferences settings = getSharedPreferences("nornevikPrefs", 0);
                    boolean unlimitedRoutes = settings.getBoolean("sku_unlimited_favourite_routes", false);

                    // No? We must upgrade in order to add more
                    if (!unlimitedRoutes) {

                        try {
                            Intent upgradeIntent = new Intent(this, UpgradeDialogActivity.class);
                            upgradeIntent.putExtra("feature", "sku_unlimited_favourite_routes");
                            startActivity(upgradeIntent);
                        } catch (ActivityNotFoundException ex) {
                            // If the upgrade screen cannot be started, the error is only logged
                            // and the activity still closes.
                            ex.printStackTrace();
                        }

                        // The activity closes without showing the form or saving, so a lite user
                        // without the upgrade cannot add a second route.
                        finish();
                        return;
                    }
                }
            }
        }
    }

    @Override
    public void onPause() {

        // Try and hide any soft keyboard
        hideKeyboard();
        // The keyboard is hidden before the superclass pauses the activity.
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Try and hide any soft keyboard
        hideKeyboard();
    }
}
