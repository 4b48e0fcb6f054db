/*
 * Shows favourite stops and favourite routes in two tabs backed by a ViewPager, inside the drawer
 * layout that MainBaseActivity manages. onCreate fills in the toolbar, drawerLayout and
 * navigationView fields that the base class uses from onStart onward, and checks the stored
 * current drawer item.
 */
package info.nornevik.core.ui;

import android.os.Bundle;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;

import info.nornevik.core.R;

public class MainFavoritesActivity extends MainBaseActivity {
    private FavoritesPagerAdapter pagerAdapter = null;
    private ViewPager viewPager = null;

    /*
        Pager adapter for the stops and routes tabs
     */
    public class FavoritesPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {
        public FavoritesPagerAdapter(android.support.v4.app.FragmentManager fm) {
            super(fm);
        }

        @Override
        public android.support.v4.app.Fragment getItem(int index) {
            // Index 0 gives stops; because getCount is 2, only index 1 reaches the routes default.
            switch (index) {
                case 0:
                    return new StopsFragment();
                default:
                    return new RouteFavouritesFragment();
            }
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return MainFavoritesActivity.this.getString(R.string.stops);
                case 1:
                    return MainFavoritesActivity.this.getString(R.string.routes);
            }
            // Positions outside 0 and 1 have no title.
            return null;
        }
    }

    @Override
    protected void handleServiceMessage(Message msg) {
    }

    @Override
    protected void onServiceReady() {
    }

    /*
        onCreate method override to set the contentView, toolbar and the drawer layout
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate runs first so that prefs and currentItem are loaded before
        // setCheckedItem uses them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_favorites);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        drawerLayout = findViewById(R.id.drawer_layout);

        // Create the adapter that will return a fragment for each of the two
        // primary sections of the activity.
        pagerAdapter = new FavoritesPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        viewPager = findViewById(R.id.container);
        viewPager.setAdapter(pagerAdapter);

        TabLayout tabLayout = findViewById(R.id.tabs);
        // Tab labels come from getPageTitle through the adapter.
        tabLayout.setupWithViewPager(viewPager);

        navigationView = findViewById(R.id.nav_view);
        if (navigationView != null) {
            navigationView.setNavigationItemSelectedListener(this);
            navigationView.setCheckedItem(currentItem);
        }
    }
}
