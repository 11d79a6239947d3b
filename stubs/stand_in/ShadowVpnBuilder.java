// Stand-in for the phone's VPN device, which Robolectric lacks: establish() gives a descriptor on a new
// temporary file, to which a run appends outgoing packets; the packets written back land after them.
package stand_in;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    public static File device;

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        device = File.createTempFile("tun", null);
        device.deleteOnExit();
        return ParcelFileDescriptor.open(device, ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
