// Stand-in for the native engine behind the gomobile binding synora.Synora: it records what it was
// started with, tun2socks greets the SOCKS5 server on the given port and runs until stopped.
package host;

import java.io.IOException;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import synora.Listener;
import synora.Protector;
import synora.Synora;

@Implements(Synora.class)
public class ShadowSynora {
  /** start's tunFd, configJSON and dataDir while it runs; startXray's tunFd and configJSON. */
  public static volatile List<Object> hysteria;
  public static volatile List<Object> xray;
  /** The SOCKS port that tun2socks greeted, while it runs. */
  public static volatile Long tun2SocksPort;
  /** Set by a test: start, startXray and startTun2Socks fail with this error, as an engine that cannot start does. */
  public static volatile String startError;
  private static volatile CountDownLatch tun2SocksStop = new CountDownLatch(1);

  @Implementation
  protected static void start(long tunFd, String configJSON, String dataDir, Protector protector, Listener listener) throws IOException {
    if (startError != null) throw new IOException(startError);
    hysteria = List.of(tunFd, configJSON, dataDir);
    protector.protect(tunFd);
    listener.onStateChanged("connected");
  }

  @Implementation
  protected static void startXray(long tunFd, String configJSON, Protector protector, Listener listener) throws IOException {
    if (startError != null) throw new IOException(startError);
    xray = List.of(tunFd, configJSON);
    protector.protect(tunFd);
    listener.onStateChanged("connected");
  }

  @Implementation
  protected static void startTun2Socks(long tunFd, long mtu, long socksPort, String udpgwAddress, String dnsAddress)
      throws IOException, InterruptedException {
    if (startError != null) throw new IOException(startError);
    CountDownLatch stop = new CountDownLatch(1);
    tun2SocksStop = stop;
    try (Socket socks = new Socket("127.0.0.1", (int) socksPort)) {
      socks.getOutputStream().write(new byte[] {5, 1, 0});
      byte[] reply = socks.getInputStream().readNBytes(2);
      if (reply.length < 2 || reply[0] != 5 || reply[1] != 0) throw new IOException("SOCKS5 server refused the greeting");
      tun2SocksPort = socksPort;
      stop.await();
    } finally {
      tun2SocksPort = null;
    }
  }

  @Implementation
  protected static void stopTun2Socks() {
    tun2SocksStop.countDown();
  }

  @Implementation
  protected static void stop() {
    hysteria = null;
  }

  @Implementation
  protected static void stopXray() {
    xray = null;
  }

  /** AndroidHost starts each test with an engine that holds nothing. */
  public static void reset() {
    hysteria = null;
    xray = null;
    startError = null;
    tun2SocksStop.countDown();
  }
}
