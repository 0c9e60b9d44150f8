/*
 * Stands in for the device's proxy file system behind ParcelFileDescriptor.AutoCloseInputStream:
 * for a descriptor from ShadowProxyStorage, each read is first fetched from its callback at the
 * stream's position, and closing the stream releases the callback.
 */
package stubs.android;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.os.ParcelFileDescriptor;
import java.io.IOException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(ParcelFileDescriptor.AutoCloseInputStream.class)
public class ShadowProxyStream {
    @RealObject private ParcelFileDescriptor.AutoCloseInputStream stream;

    @Implementation
    protected int read() throws IOException {
        byte[] one = new byte[1];
        return read(one, 0, 1) <= 0 ? -1 : one[0] & 0xff;
    }

    @Implementation
    protected int read(byte[] buffer) throws IOException {
        return read(buffer, 0, buffer.length);
    }

    @Implementation
    protected int read(byte[] buffer, int offset, int length) throws IOException {
        int ready = ShadowProxyStorage.fill(stream, length);
        if (ready == 0 && length > 0) return -1;
        return reflector(Original.class, stream).read(buffer, offset, ready < 0 ? length : Math.min(length, ready));
    }

    @Implementation
    protected void close() throws IOException {
        try {
            reflector(Original.class, stream).close();
        } finally {
            ShadowProxyStorage.close(stream.getFD());
        }
    }

    @ForType(ParcelFileDescriptor.AutoCloseInputStream.class)
    interface Original {
        @Direct
        int read(byte[] buffer, int offset, int length) throws IOException;

        @Direct
        void close() throws IOException;
    }
}
