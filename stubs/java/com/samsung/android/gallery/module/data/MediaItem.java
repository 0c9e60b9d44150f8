// Stands in for Samsung Gallery's MediaItem: one file or album as the gallery's views hold it.
package com.samsung.android.gallery.module.data;

public class MediaItem {
    long fileId;
    int albumId;
    int count;
    String title;
    String path;

    public long getFileId() {
        return fileId;
    }

    public int getAlbumID() {
        return albumId;
    }

    public int getCount() {
        return count;
    }

    public String getTitle() {
        return title;
    }

    public String getPath() {
        return path;
    }
}
