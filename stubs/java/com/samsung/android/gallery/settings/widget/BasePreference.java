// Stands in for Samsung Gallery's BasePreference, its settings entry widget.
package com.samsung.android.gallery.settings.widget;

import android.content.Context;
import androidx.preference.Preference;

public class BasePreference extends Preference {
    public BasePreference(Context context) {
        super(context);
    }
}
