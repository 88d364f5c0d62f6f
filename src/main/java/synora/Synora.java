/*
 * Declares native static methods that start sessions, stop them and accept written packets,
 * passing Java Protector, Listener and PacketListener callbacks. The static initializer runs
 * Seq.touch, then _init, before any method here executes. Three private proxy classes implement
 * the callback interfaces with native methods, each keyed by a refnum that Seq tracks.
 */
package synora;

import go.Seq;

public abstract class Synora {
  static {
    // Calling a static method of Seq forces Seq's own class initialization first.
    Seq.touch();
    _init();
  }
  private Synora() {}

  /**
   * Body is empty; calling it only forces this class's static initializer to run.
   */
  public static void touch() {}

  private static native void _init();

  public static native void start(long tunFd, String configJSON, String dataDir, Protector protector, Listener listener) throws Exception;

  public static native void startPacket(String configJSON, String dataDir, PacketListener listener) throws Exception;

  public static native void startXray(long tunFd, String configJSON, Protector protector, Listener listener) throws Exception;

  public static native void stopXray();

  public static native void startTun2Socks(long tunFd, long mtu, long socksPort, String udpgwAddress, String dnsAddress) throws Exception;

  public static native void stopTun2Socks();

  public static native void startSocksPacket(long socksPort, PacketListener listener) throws Exception;

  public static native void writePacket(byte[] raw) throws Exception;

  public static native void writePackets(byte[] batch) throws Exception;

  public static native void stop();

  private static final class proxyProtector implements go.Seq.Proxy, Protector {
    @Override public final int incRefnum() {
      // Each handoff increments Seq's count for refnum, then returns that refnum as the object's
      // identifier.
      go.Seq.incGoRef(refnum, this);
      return refnum;
    }

    /**
     * Seq starts tracking the proxy under refnum as soon as it is built.
     */
    proxyProtector(int refnum) { this.refnum = refnum; go.Seq.trackGoRef(refnum, this); }
    
    private final int refnum;
    
    @Override
    public native boolean protect(long fd);
  }

  private static final class proxyListener implements go.Seq.Proxy, Listener {
    @Override public final int incRefnum() {
      go.Seq.incGoRef(refnum, this);
      return refnum;
    }

    proxyListener(int refnum) { this.refnum = refnum; go.Seq.trackGoRef(refnum, this); }
    
    private final int refnum;
    
    @Override
    public native void onStateChanged(String s);
  
    @Override
    public native void onError(String s);
  }

  private static final class proxyPacketListener implements go.Seq.Proxy, PacketListener {
    @Override public final int incRefnum() {
      go.Seq.incGoRef(refnum, this);
      return refnum;
    }

    proxyPacketListener(int refnum) { this.refnum = refnum; go.Seq.trackGoRef(refnum, this); }
    
    private final int refnum;
    
    @Override
    public native void onStateChanged(String s);
  
    @Override
    public native void onError(String s);
  
    @Override
    public native void onPacket(byte[] bytes);
  }
}
