// Stands in for Samsung Gallery's SettingFragment: its settings screen, whose loadPreference adds
// the gallery's own entries (a cloud sync entry in a cloud group when the phone has one) through
// the Xposed stand-in host's hooks.
package com.samsung.android.gallery.settings.ui;

import android.app.Activity;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import stubs.xposed.XposedHost;

public class SettingFragment {
    private final Activity activity;
    private final boolean cloudSync;
    private final PreferenceScreen screen;

    public SettingFragment(Activity activity, boolean cloudSync) {
        this.activity = activity;
        this.cloudSync = cloudSync;
        screen = new PreferenceManager(activity).createPreferenceScreen(activity);
    }

    public Activity getActivity() {
        return activity;
    }

    public PreferenceScreen getPreferenceScreen() {
        return screen;
    }

    public void loadPreference() {
        XposedHost.call(SettingFragment.class, "loadPreference", this, () -> {
            if (screen.findPreference("about_gallery") == null) screen.addPreference(entry("about_gallery", "About Gallery", 10));
            if (cloudSync && screen.findPreference("cloud") == null) {
                PreferenceCategory cloud = new PreferenceCategory(activity);
                cloud.setKey("cloud");
                cloud.setOrder(2);
                screen.addPreference(cloud);
                cloud.addPreference(entry("cloud_sync", "Sync with Samsung Cloud", 3));
            }
            return null;
        });
    }

    private Preference entry(String key, String title, int order) {
        Preference preference = new Preference(activity);
        preference.setKey(key);
        preference.setTitle(title);
        preference.setOrder(order);
        preference.setPersistent(false);
        return preference;
    }
}
