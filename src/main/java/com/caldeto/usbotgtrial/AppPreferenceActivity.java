/*
 * Hosts the settings screen in the window's root content view, sets no layout of its own, and
 * keeps no state beyond the fragment it places.
 */
package com.caldeto.usbotgtrial;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.settings.SettingsFragment;

/**
 * The settings screen MainActivity opens by its action: it shows SettingsFragment as its whole
 * content.
 */
public class AppPreferenceActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            // replace, not add, so anything already in the content view is swapped out.
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }
}
