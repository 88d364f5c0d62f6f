/*
 * Listener variant that additionally receives raw packet bytes through onPacket.
 */
package synora;

public interface PacketListener extends Listener {
  @Override
  void onStateChanged(String state);
  @Override
  void onError(String message);
  void onPacket(byte[] packet);
}
