/*
 * Builds the settings screen: it inflates its layout, sets the toolbar as action bar, and stores
 * the drawer and navigation view in the fields shared with MainBaseActivity. The floating button
 * only shows a snackbar. Both service hooks are empty, so this screen sends no service messages
 * and ignores any that arrive.
 */
package info.nornevik.core.ui;

import android.os.Bundle;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;

import info.nornevik.core.R;

public class MainSettingsActivity extends MainBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main_settings);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        if (fab != null) {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                }
            });
        }

        // Null-checked like the button; when present, the drawer reports selections to this
        // activity and marks currentItem as checked.
        navigationView = (NavigationView)  findViewById(R.id.nav_view);
        if (navigationView != null) {
            navigationView.setNavigationItemSelectedListener(this);
            navigationView.setCheckedItem(currentItem);
        }

    }

    @Override
    protected void onServiceReady() {

    }

    @Override
    protected void handleServiceMessage(Message message) {

    }

}
