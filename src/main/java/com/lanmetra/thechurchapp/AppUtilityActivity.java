/*
 * Start screen where a user types an app code. onCreate inflates the layout, then wires the
 * keyboard Send action and the submit button to one path, submitCode. That path records the code
 * in shared preferences and hands it to MainActivity.launch. The field is refilled from the same
 * preference key on each creation, so the last code submitted reappears. When
 * TheChurchApp.handlers already holds queued handlers (CastActivity adds them), onCreate submits
 * the restored code at once without waiting for input.
 */
package com.lanmetra.thechurchapp;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;

import com.lanmetra.thechurchapp.api.AppLoadListener;
import com.lanmetra.thechurchapp.api.FeedApi;
import com.lanmetra.thechurchapp.dataObjects.AppLoadContext;
import com.lanmetra.thechurchapp.s_BCR84X.R;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.DeviceUtils;
import com.lanmetra.util.ImageLoader;

import java.util.Calendar;

/**
 * Basic activity for asking a user to enter a client ID.
 */
public class AppUtilityActivity extends AppCompatActivity implements AppLoadListener, DefaultHardwareBackBtnHandler
{
    private void setupInput()
    {
        getInputField().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Send from the soft keyboard goes through performClick, so it follows the same path as
        // tapping the button. Returning true for every action id means the keyboard's own action
        // handling never runs.
        getInputField().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent)
            {
                if (id == EditorInfo.IME_ACTION_SEND) {
                    getSubmitButton().performClick();
                }

                return true;
            }
        });

        // restore the last value of the field
        getInputField().setText(getSavedCode());
    }

    private void setupSubmit()
    {
        getSubmitButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                submitCode();
            }
        });
    }

    private void showVersion()
    {
        TextView tv = (TextView)findViewById(R.id.utility_version);
        if (null == tv) {
            return;
        }

        String versionText = getResources().getString(R.string.utility_version);
        // Fills the format placeholder in the utility_version string with a literal version
        // string.
        versionText = String.format(versionText, "6.2.1");
        tv.setText(versionText);
    }

    private void showCopyright()
    {
        TextView tv = (TextView)findViewById(R.id.utility_copyright);
        if (null == tv) {
            return;
        }

        String copyrightText = getResources().getString(R.string.utility_copyright);
        // Taken from the device clock when the screen is created; it is not refreshed while the
        // activity stays open.
        int year = Calendar.getInstance().get(Calendar.YEAR);
        copyrightText = String.format(copyrightText, year);
        tv.setText(copyrightText);
    }

    private EditText getInputField()
    {
        return (EditText)findViewById(R.id.utility_input);
    }

    private ImageButton getSubmitButton()
    {
        return (ImageButton)findViewById(R.id.utility_submit);
    }

    private String getSavedCode()
    {
        return TheChurchApp.getPreferences().getString("apputility_last_code", "");
    }

    private void submitCode()
    {
        TheChurchApp.checkSessionTimeout(this);

        // Upper-cased with the default locale, so "abc12" is submitted and saved as "ABC12", and
        // that is what the field shows next time.
        final String code = getInputField().getText().toString().toUpperCase();
        // Saved before launching, so the code is kept even when the launch takes the user away
        // from this activity.
        saveCode(code);
        MainActivity.launch(code, this, 0);
    }

    private void showKeyboard()
    {
        AppUtil.showKeyboard(getInputField(), this);
    }

    private void saveCode(String code)
    {
        SharedPreferences.Editor editor = TheChurchApp.getPreferences().edit();
        editor.putString("apputility_last_code", code);
        // commit writes synchronously and returns once the value is stored, unlike apply, so the
        // code is persisted before MainActivity.launch runs.
        editor.commit(); // force sync without waiting
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (!DeviceUtils.isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        if (null != getSupportActionBar()) {
            getSupportActionBar().hide();
        }

        // Initialises the app through FeedApi only when no ApplicationInstance exists yet, passing
        // this activity as the load listener; later creations with a live instance skip it.
        if (ApplicationInstance.getInstanceCount() <= 0) {
            FeedApi.getInstance().initApp(this, "YOUR_APP_KEY", this);
        }

        // Must precede the setup calls below: getInputField and getSubmitButton look views up in
        // this layout and would get null without it.
        setContentView(R.layout.utility);

        showKeyboard();
        setupSubmit();
        setupInput();
        showVersion();
        showCopyright();

        ImageLoader.preload();
        TheChurchApp.incrementLaunchCount();

        // A non-empty handler queue means content was queued before this screen opened, so the
        // code restored by setupInput is submitted immediately; setupInput must have run first for
        // the field to hold it.
        if (TheChurchApp.handlers.size() > 0) {
            submitCode();
        }
    }

    /** The guest token's React Native module is hosted here too (ReactPlatformBridge.registerCommonModule). */
    @Override
    public void invokeDefaultOnBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Popped only when the activity is really finishing, so a recreation for a configuration
        // change keeps the instance.
        if (isFinishing()) {
            ApplicationInstance.popInstance();
        }
    }

    @Override
    public void onLoadSucceeded(ApplicationInstance instance)
    {

    }

    @Override
    public void onLoadFailed(ApplicationInstance instance, AppLoadContext loadContext, Exception exception)
    {

    }
}
