// Stands in for Samsung Gallery's MediaItemLoader: builds a MediaItem from the current row of a
// gallery cursor, by the gallery's column names.
package com.samsung.android.gallery.module.data;

import android.database.Cursor;

public class MediaItemLoader {
    public static MediaItem load(Cursor cursor) {
        MediaItem item = new MediaItem();
        item.fileId = number(cursor, "__absID");
        item.albumId = (int) number(cursor, "__bucketID");
        item.count = (int) number(cursor, "__count");
        item.title = text(cursor, "__Title");
        item.path = text(cursor, "__absPath");
        return item;
    }

    private static long number(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? 0 : cursor.getLong(index);
    }

    private static String text(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 ? null : cursor.getString(index);
    }
}
