package pl.evdedex.metro.library.settings;

import android.os.Bundle;

import pl.evdedex.metro.utils.DpsActivity;

/**
 * The settings screen: hosts SettingsFragment. A recreated activity keeps the restored fragment.
 */
public class SettingsActivity extends DpsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
        }
    }
}
