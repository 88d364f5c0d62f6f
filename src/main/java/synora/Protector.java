/*
 * Callback given a long fd, returning whether protecting it succeeded.
 */
package synora;

public interface Protector {
  boolean protect(long fd);
}
