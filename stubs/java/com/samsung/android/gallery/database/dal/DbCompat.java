// Stands in for Samsung Gallery's DbCompat: the gallery's query entry point, answered from its
// local media database (stubs.gallery.LocalGallery) through the Xposed stand-in host's hooks.
package com.samsung.android.gallery.database.dal;

import android.database.Cursor;
import com.samsung.android.gallery.database.dal.abstraction.query.QueryParams;
import stubs.gallery.LocalGallery;
import stubs.xposed.XposedHost;

public class DbCompat {
    public static Cursor query(QueryParams params) {
        return (Cursor) XposedHost.call(DbCompat.class, "query", null, () -> LocalGallery.query(params), params);
    }
}
