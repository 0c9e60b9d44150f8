// Stands in for Samsung Gallery's SecMpCompat: a media query bound to its QueryParams, answered
// from the gallery's local media database through the Xposed stand-in host's hooks.
package com.samsung.android.gallery.database.dal.mp;

import android.database.Cursor;
import com.samsung.android.gallery.database.dal.abstraction.query.QueryParams;
import stubs.gallery.LocalGallery;
import stubs.xposed.XposedHost;

public class SecMpCompat {
    private final QueryParams mQueryParams;

    public SecMpCompat(QueryParams params) {
        mQueryParams = params;
    }

    public Cursor query() {
        return (Cursor) XposedHost.call(SecMpCompat.class, "query", this, () -> LocalGallery.query(mQueryParams));
    }
}
