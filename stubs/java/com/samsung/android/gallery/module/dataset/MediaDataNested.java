// Stands in for Samsung Gallery's MediaDataNested: the album list data set, built from the gallery
// database's album query and the local album list, through the Xposed stand-in host's hooks.
package com.samsung.android.gallery.module.dataset;

import android.database.Cursor;
import com.samsung.android.gallery.database.dal.DbCompat;
import com.samsung.android.gallery.database.dal.abstraction.query.QueryParams;
import com.samsung.android.gallery.database.dal.local.LocalAlbumsApi;
import com.samsung.android.gallery.module.data.MediaItem;
import com.samsung.android.gallery.module.data.MediaItemLoader;
import java.util.ArrayList;
import stubs.xposed.XposedHost;

public class MediaDataNested {
    public ArrayList<MediaItem> load() {
        Cursor[] cursors = {DbCompat.query(new QueryParams("mp://albums")), new LocalAlbumsApi().getAlbumCursor(false, false, false, false)};
        return createFullList(cursors, new ArrayList<>());
    }

    @SuppressWarnings("unchecked")
    ArrayList<MediaItem> createFakeList(Cursor cursor, ArrayList<MediaItem> items, boolean clear) {
        return (ArrayList<MediaItem>) XposedHost.call(MediaDataNested.class, "createFakeList", this, () -> {
            if (clear) items.clear();
            return read(cursor, items);
        }, cursor, items, clear);
    }

    /** The albums of the first cursor, then those of the second that the first lacks. */
    @SuppressWarnings("unchecked")
    ArrayList<MediaItem> createFullList(Cursor[] cursors, ArrayList<MediaItem> items) {
        return (ArrayList<MediaItem>) XposedHost.call(MediaDataNested.class, "createFullList", this, () -> {
            read(cursors[0], items);
            for (MediaItem extra : read(cursors[1], new ArrayList<>())) {
                if (items.stream().noneMatch(item -> item.getAlbumID() == extra.getAlbumID())) items.add(extra);
            }
            return items;
        }, cursors, items);
    }

    private static ArrayList<MediaItem> read(Cursor cursor, ArrayList<MediaItem> items) {
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) items.add(MediaItemLoader.load(cursor));
        cursor.close();
        return items;
    }
}
