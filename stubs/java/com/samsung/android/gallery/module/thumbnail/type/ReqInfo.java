// Stands in for Samsung Gallery's ReqInfo: one thumbnail request, a path or URI and a size.
package com.samsung.android.gallery.module.thumbnail.type;

public class ReqInfo {
    public final String path;
    public final int targetSize;

    public ReqInfo(String path, int targetSize) {
        this.path = path;
        this.targetSize = targetSize;
    }
}
