// Stands in for Samsung Gallery's UriThumbnailLoaderImpl: decodes the image at a request's file
// path or content URI, through the Xposed stand-in host's hooks.
package com.samsung.android.gallery.module.thumbnail.logic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import com.samsung.android.gallery.module.thumbnail.type.ReqInfo;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import stubs.xposed.XposedHost;

public class UriThumbnailLoaderImpl {
    private final Context context;

    public UriThumbnailLoaderImpl(Context context) {
        this.context = context;
    }

    public Bitmap getImageThumbnail(ReqInfo info) {
        return (Bitmap) XposedHost.call(UriThumbnailLoaderImpl.class, "getImageThumbnail", this, () -> decode(info), info);
    }

    public Bitmap getVideoThumbnail(ReqInfo info) {
        return (Bitmap) XposedHost.call(UriThumbnailLoaderImpl.class, "getVideoThumbnail", this, () -> decode(info), info);
    }

    private Bitmap decode(ReqInfo info) throws IOException {
        Uri uri = Uri.parse(info.path);
        try (InputStream in = uri.getScheme() == null ? new FileInputStream(info.path) : context.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        }
    }
}
