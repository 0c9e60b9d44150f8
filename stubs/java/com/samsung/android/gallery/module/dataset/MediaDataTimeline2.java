// Stands in for Samsung Gallery's MediaDataTimeline2: the data set behind a location such as an
// album's file list, gathering file ids and items from the gallery's local media database through
// the Xposed stand-in host's hooks.
package com.samsung.android.gallery.module.dataset;

import android.database.Cursor;
import android.net.Uri;
import com.samsung.android.gallery.database.dal.abstraction.query.QueryParams;
import com.samsung.android.gallery.module.data.MediaItem;
import com.samsung.android.gallery.module.data.MediaItemLoader;
import com.samsung.android.gallery.support.blackboard.Blackboard;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;
import stubs.gallery.LocalGallery;
import stubs.xposed.XposedHost;

public class MediaDataTimeline2 {
    private final String location;

    public MediaDataTimeline2(String location) {
        this.location = location;
    }

    public String getLocationReference() {
        return location;
    }

    /** An album's file ids: its images (slot 1), videos (slot 3) and all files by date (slot 5). */
    public List<Long> loadAlbum() {
        int album = Integer.parseInt(Uri.parse(location).getQueryParameter("id"));
        Cursor[] cursors = new Cursor[6];
        cursors[1] = LocalGallery.ids(album, "image");
        cursors[3] = LocalGallery.ids(album, "video");
        cursors[5] = LocalGallery.ids(album, null);
        MediaDataEntire.Candidates candidates = new MediaDataEntire.Candidates();
        preprocessCursors(cursors, candidates);
        return candidates.ids;
    }

    void preprocessCursors(Cursor[] cursors, MediaDataEntire.Candidates candidates) {
        XposedHost.call(MediaDataTimeline2.class, "preprocessCursors", this, () -> {
            for (Cursor cursor : cursors) {
                if (cursor == null) continue;
                while (cursor.moveToNext()) {
                    if (!candidates.ids.contains(cursor.getLong(0))) candidates.ids.add(cursor.getLong(0));
                }
                cursor.close();
            }
            return null;
        }, cursors, candidates);
    }

    /** The items for a comma-separated list of file ids, keyed by file id. */
    @SuppressWarnings("unchecked")
    public HashMap<Long, MediaItem> buildTempDataMapInternal(String ids, BooleanSupplier cancelled, Blackboard blackboard, String tag) {
        return (HashMap<Long, MediaItem>) XposedHost.call(MediaDataTimeline2.class, "buildTempDataMapInternal", this, () -> {
            HashMap<Long, MediaItem> items = new HashMap<>();
            QueryParams params = new QueryParams("mp://file/all");
            params.setFileIds(ids);
            try (Cursor cursor = LocalGallery.query(params)) {
                while (!cancelled.getAsBoolean() && cursor.moveToNext()) {
                    MediaItem item = MediaItemLoader.load(cursor);
                    items.put(item.getFileId(), item);
                }
            }
            return items;
        }, ids, cancelled, blackboard, tag);
    }
}
