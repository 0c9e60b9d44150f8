/*
 * Stands in for StorageManager.openProxyFileDescriptor, the device service that serves a descriptor
 * from a ProxyFileDescriptorCallback. The descriptor is a real file of the callback's size; each
 * read through ParcelFileDescriptor.AutoCloseInputStream (see ShadowProxyStream) first asks the
 * callback for the bytes at the stream's position, on the callback's handler, and closing the
 * stream or the descriptor calls onRelease there.
 */
package stubs.android;

import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.os.ProxyFileDescriptorCallback;
import android.os.storage.StorageManager;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStorageManager;

@Implements(StorageManager.class)
public class ShadowProxyStorage extends ShadowStorageManager {
    private static final Map<FileDescriptor, Proxy> OPEN = Collections.synchronizedMap(new WeakHashMap<>());

    @Implementation
    protected ParcelFileDescriptor openProxyFileDescriptor(int mode, ProxyFileDescriptorCallback callback, Handler handler)
            throws IOException {
        if (mode != ParcelFileDescriptor.MODE_READ_ONLY) throw new UnsupportedOperationException("Read only");
        long size = run(handler, callback::onGetSize);
        File file = File.createTempFile("proxy", null);
        RandomAccessFile backing = new RandomAccessFile(file, "rw");
        backing.setLength(size);
        Proxy proxy = new Proxy(callback, handler, backing, size);
        ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, mode, handler, error -> release(proxy));
        file.delete();
        OPEN.put(descriptor.getFileDescriptor(), proxy);
        return descriptor;
    }

    /**
     * Fetches up to length bytes at the stream's position from the callback into the file behind it
     * and returns how many are there, or -1 when the stream does not read a proxy descriptor.
     */
    static int fill(FileInputStream stream, int length) throws IOException {
        Proxy proxy = OPEN.get(stream.getFD());
        if (proxy == null) return -1;
        long position = stream.getChannel().position();
        int count = (int) Math.max(0, Math.min(length, proxy.size - position));
        byte[] data = new byte[count];
        int done = 0;
        while (done < count) {
            long offset = position + done;
            int wanted = count - done;
            int read = run(proxy.handler, () -> proxy.callback.onRead(offset, wanted, data));
            if (read <= 0) break;
            proxy.backing.getChannel().write(ByteBuffer.wrap(data, 0, read), offset);
            done += read;
        }
        return done;
    }

    static void close(FileDescriptor descriptor) {
        Proxy proxy = OPEN.get(descriptor);
        if (proxy != null) release(proxy);
    }

    private static void release(Proxy proxy) {
        if (!OPEN.values().remove(proxy)) return;
        try {
            proxy.backing.close();
        } catch (IOException ignored) {
        }
        proxy.handler.post(proxy.callback::onRelease);
    }

    /** Runs work on the handler's thread, as the device calls the callback, and waits for it. */
    private static <T> T run(Handler handler, Callable<T> work) throws IOException {
        FutureTask<T> task = new FutureTask<>(work);
        if (handler.getLooper().isCurrentThread()) task.run();
        else handler.post(task);
        try {
            return task.get();
        } catch (ExecutionException error) {
            throw error.getCause() instanceof IOException io ? io : new IOException(error.getCause());
        } catch (InterruptedException error) {
            throw new IOException(error);
        }
    }

    private record Proxy(ProxyFileDescriptorCallback callback, Handler handler, RandomAccessFile backing, long size) {
    }
}
