/*
 * Callback that receives state-change strings and error messages as text.
 */
package synora;

public interface Listener {
  void onStateChanged(String state);
  void onError(String message);
}
