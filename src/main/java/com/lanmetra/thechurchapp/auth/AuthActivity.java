/*
 * Hosts the auth screens, which both auth handlers name as their target activity, under a flat top
 * bar that adds the auth menu.
 */
package com.lanmetra.thechurchapp.auth;

import android.os.Bundle;
import android.view.Menu;

import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.s_BCR84X.R;

public class AuthActivity extends FragmentHostActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Disable shadow under the top bar
        if (getSupportActionBar() != null) {
            getSupportActionBar().setElevation(0);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.auth_activity, menu);

        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returns true without calling super, so the menu is shown and any preparation in the base
        // class is skipped.
        return true;
    }
}
