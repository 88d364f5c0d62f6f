// Stand-in for the VPN device under Robolectric: VpnService.Builder records what the service
// configures and establish() hands back a real descriptor.
package host;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
  /** The last tunnel's settings, as "session X", "mtu 1500", "address A/N", "route A/N", "dns A", "disallowed P". */
  public static final List<String> tunnel = new CopyOnWriteArrayList<>();
  /** The descriptor number of the last tunnel established. */
  public static volatile int establishedFd;

  @RealObject private VpnService.Builder realBuilder;

  @Implementation
  protected VpnService.Builder setSession(String session) {
    tunnel.clear();
    return record("session " + session);
  }

  @Implementation
  protected VpnService.Builder setMtu(int mtu) {
    return record("mtu " + mtu);
  }

  @Implementation
  protected VpnService.Builder addAddress(String address, int prefixLength) {
    return record("address " + address + "/" + prefixLength);
  }

  @Implementation
  protected VpnService.Builder addRoute(String address, int prefixLength) {
    return record("route " + address + "/" + prefixLength);
  }

  @Implementation
  protected VpnService.Builder addDnsServer(String address) {
    return record("dns " + address);
  }

  @Implementation
  protected VpnService.Builder addDisallowedApplication(String packageName) {
    return record("disallowed " + packageName);
  }

  @Implementation
  protected ParcelFileDescriptor establish() throws IOException {
    // Android's establish creates a TUN interface from these settings, or gives null when the app
    // is not prepared; this always returns the read end of a pipe whose write end is closed, and
    // applies none of the settings.
    ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
    pipe[1].close();
    ParcelFileDescriptor tun = pipe[0];
    establishedFd = tun.getFd();
    return tun;
  }

  private VpnService.Builder record(String setting) {
    tunnel.add(setting);
    return realBuilder;
  }
}
