/*
 * Stands in for android.net.Network.openConnection, which Robolectric leaves to the framework code
 * that needs the device's per-network resolver: the connection goes through the JVM's own network.
 */
package stubs.android;

import android.net.Network;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

@Implements(Network.class)
public class ShadowNetworkConnection extends ShadowNetwork {
    @Implementation
    protected URLConnection openConnection(URL url) throws IOException {
        return url.openConnection();
    }
}
