// Stand-in for the device's part of ParcelFileDescriptor.detachFd and adoptFd under Robolectric: the
// number is handed on and its file kept open, as the native engine then owns it, until adoptFd takes
// it back.
package host;

import android.os.ParcelFileDescriptor;
import android.util.CloseGuard;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;

@Implements(ParcelFileDescriptor.class)
public class ShadowDetachableParcelFileDescriptor extends ShadowParcelFileDescriptor {
  /** The descriptors handed on with detachFd. */
  public static final List<ParcelFileDescriptor> detached = new CopyOnWriteArrayList<>();

  @RealObject private ParcelFileDescriptor realDescriptor;

  @Implementation
  protected int detachFd() {
    detached.add(realDescriptor);
    ((CloseGuard) ReflectionHelpers.getField(realDescriptor, "mGuard")).close();
    return getFd();
  }

  @Implementation
  protected static ParcelFileDescriptor adoptFd(int fd) {
    // Android's adoptFd wraps any number in a new descriptor; this returns only a descriptor
    // detached earlier and still open, and throws for any other number.
    for (ParcelFileDescriptor descriptor : detached) {
      if (descriptor.getFileDescriptor().valid() && descriptor.getFd() == fd) return descriptor;
    }
    throw new IllegalArgumentException("No open descriptor " + fd);
  }

  /** AndroidHost starts each test with no descriptor handed on. */
  public static void reset() {
    detached.clear();
  }
}
