/*
 * Hosts the preflight home screen: a right-side drawer of link rows built from three label and Uri
 * pairs under a profile header, a toolbar whose toggle opens that drawer, and a projects fragment
 * in the main container. Dependencies are injected from the application graph in the constructor,
 * so the preferences service is ready when onCreate reads it. The saved PreflightPublication
 * preference links the callbacks: onCreate forwards to the collection screen while it is set, and
 * onRestart clears it along with the orientation preference. onResume sends the user to the login
 * screen whenever the auth manager reports no signed-in user.
 */
package pl.evdedex.metro.preflightview;

import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Pair;
import android.widget.TextView;

import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthManager;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import pl.evdedex.metro.MainApplication;
import pl.evdedex.metro.R;
import pl.evdedex.metro.utils.DeviceUtils;
import pl.evdedex.metro.utils.DpsActivity;
import pl.evdedex.metro.utils.PreferencesService;
import pl.evdedex.metro.utils.UriUtils;

public class PreflightDrawerActivity extends DpsActivity
{
    @Inject PreferencesService _preferencesService;
    @Inject DeviceUtils _deviceUtils;
    private DrawerLayout _drawerLayout;
    private RecyclerView _drawerList;
    /**
     * Label and Uri pairs shown by the drawer adapter; list index 0 appears at adapter position 1
     * because position 0 is the profile header.
     */
    private List<Pair<String, Uri>> _drawerOptions;
    private PreflightDrawerAdapter _drawerAdapter;
    private Toolbar _toolbar;
    private TextView _title;
    private ActionBarDrawerToggle _drawerToggle;

    public PreflightDrawerActivity()
    {
        // Injection runs here rather than in onCreate, so the injected fields are set before any
        // lifecycle callback uses them.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preflight_drawer_activity);
        _drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
        _drawerList = (RecyclerView)findViewById(R.id.right_drawer);

        _drawerOptions = new ArrayList<>();
        // Insertion order sets the drawer row order: about, ad site, then terms of use.
        _drawerOptions.add(new Pair(getResources().getString(R.string.preflight_about),
                                    UriUtils.stringToAndroidUri(getResources().getString(R.string.preflight_about_uri))));
        _drawerOptions.add(new Pair(getResources().getString(R.string.go_to_ad_site),
                                    UriUtils.stringToAndroidUri(getResources().getString(R.string.go_to_ad_site_uri))));
        _drawerOptions.add(new Pair(getResources().getString(R.string.preflight_termsofuse),
                                    UriUtils.stringToAndroidUri(getResources().getString(R.string.preflight_termsofuse_uri))));
        _drawerList.setHasFixedSize(true);
        _drawerList.setLayoutManager(new LinearLayoutManager(this));
        // The activity itself is passed as the context because the adapter casts it to an Activity
        // when the profile row is tapped.
        _drawerAdapter = new PreflightDrawerAdapter(_drawerOptions, this);
        _drawerList.setAdapter(_drawerAdapter);

        _toolbar = (Toolbar)findViewById(R.id.drawer_toolbar);
        setSupportActionBar(_toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        _title = (TextView)findViewById(R.id.drawer_title);
        _title.setText(R.string.preflight_title);

        _drawerToggle = new ActionBarDrawerToggle(
                this,                  /* host Activity */
                _drawerLayout,         /* DrawerLayout object */
                _toolbar,              /* toolbar hosting the drawer indicator */
                R.string.drawer_open,  /* "open drawer" description for accessibility */
                R.string.drawer_close  /* "close drawer" description for accessibility */
        );

        _drawerToggle.setDrawerIndicatorEnabled(true);
        _drawerLayout.setDrawerListener(_drawerToggle);
        FragmentManager fragmentManager = getSupportFragmentManager();
        PreflightProjectsFragment projectsFragment = new PreflightProjectsFragment();

        FragmentTransaction ft = fragmentManager.beginTransaction();
        // replace removes any fragment already in the container before adding the projects list
        // under its tag.
        ft.replace(R.id.fragments_container, projectsFragment, "projects_fragment_tag");
        ft.commit();

        // A non-null saved publication sends the user straight on to the collection screen;
        // onRestart nulls this preference, so it stays set only until this activity is restarted.
        if(_preferencesService.getString("PreflightPublication") != null)
        {
            PreflightNavigator.goToCollectionActivity(this);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (! AdobeAuthManager.sharedAuthManager().isAuthenticated())
        {
            // Detaching the adapter stops rows from binding while no user is signed in; the
            // profile row reads the user's profile on every bind.
            _drawerList.setAdapter(null);
            PreflightNavigator.goToLoginActivity(this);
        }
        // Rebinding every row refreshes the profile header with the current user's name and email
        // when the activity comes back to the front.
        _drawerAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        _preferencesService.setString("PreflightOrientation", null);
        _preferencesService.setString("PreflightPublication", null);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        _drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        _drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed()
    {
        // Back closes an open drawer first and only leaves the activity when the drawer is already
        // closed.
        if(_drawerLayout.isDrawerOpen(_drawerList))
        {
            _drawerLayout.closeDrawer(_drawerList);
        }
        else
        {
            super.onBackPressed();
        }
    }
}
