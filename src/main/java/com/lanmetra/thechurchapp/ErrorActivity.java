/*
 * Hosts an ErrorFragment built from the launching intent's extras, which are passed on unchanged
 * as the fragment's arguments. The top and bottom bar themes come from that fragment once it can
 * be found by its tag. The back button depends on the current app's top-bar option and on the
 * showOptionsMenu extra.
 */
package com.lanmetra.thechurchapp;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.s_BCR84X.R;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.DeviceUtils;
import com.lanmetra.util.TopBarStyler;

/**
 * An activity for displaying an error message.
 */
public class ErrorActivity extends BaseActivity
{
    private ErrorFragment errorFragment = null;

    @Override
    public TopBarStyler.Builder createBottomBarThemeBuilder()
    {
        // The fragment is added under the "FragmentContent" tag in onCreate; until that
        // transaction has run, the lookup returns null and the base theme is used.
        final HandlerFragment fragment = (HandlerFragment)getSupportFragmentManager().findFragmentByTag("FragmentContent");
        if (null != fragment) {
            return fragment.getThemeBuilderForBottomBar();
        } else {
            return super.createBottomBarThemeBuilder();
        }
    }

    @Override
    public TopBarStyler.Builder createTopBarThemeBuilder()
    {
        final HandlerFragment fragment = (HandlerFragment)getSupportFragmentManager().findFragmentByTag("FragmentContent");
        if (null != fragment) {
            return fragment.getThemeBuilderForTopBar();
        } else {
            return super.createTopBarThemeBuilder();
        }
    }

    @Override
    public boolean shouldShowBackButton()
    {
        // With no extras, the options menu counts as shown (the key's default).
        final Bundle args = this.getIntent().getExtras();
        // All three conditions must hold: for example, showOptionsMenu set to false hides the back
        // button even when the top bar is shown.
        return super.shouldShowBackButton()
                && ApplicationInstance.getCurrentInstance().displayOptions.showTopBar
                && (null == args || args.getBoolean("showOptionsMenu", true));
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (!DeviceUtils.isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        setContentView(R.layout.fragment_host_activity);
        setupToolbar();

        // create the fragment that will show the error
        Bundle args = this.getIntent().getExtras();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        errorFragment = new ErrorFragment();
        errorFragment.setArguments(args);

        // This tag must match the one the theme builders look up.
        transaction.add(R.id.fragment_container, errorFragment, "FragmentContent");
        transaction.commit();
    }
}
