package com.lanmetra.thechurchapp.handlers.settings;

import com.lanmetra.thechurchapp.FragmentHostActivity;

/**
 * Hosts the SettingsFragment. The fragment brings its own collapsing app bar, so the settings
 * list hosted here shows no header row.
 */
public class SettingsActivity extends FragmentHostActivity {
}
