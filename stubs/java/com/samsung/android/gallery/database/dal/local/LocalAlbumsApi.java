// Stands in for Samsung Gallery's LocalAlbumsApi: the local album list, from the gallery's local
// media database through the Xposed stand-in host's hooks. The four flags pick variants of the
// list that this stand-in does not tell apart.
package com.samsung.android.gallery.database.dal.local;

import android.database.Cursor;
import com.samsung.android.gallery.database.dal.abstraction.query.QueryParams;
import stubs.gallery.LocalGallery;
import stubs.xposed.XposedHost;

public class LocalAlbumsApi {
    public Cursor getAlbumCursor(boolean flag0, boolean flag1, boolean flag2, boolean flag3) {
        return (Cursor) XposedHost.call(LocalAlbumsApi.class, "getAlbumCursor", this,
            () -> LocalGallery.query(new QueryParams("mp://albums")), flag0, flag1, flag2, flag3);
    }
}
