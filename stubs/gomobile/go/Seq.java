// Stand-in for gomobile's runtime class go.Seq: the Go library it would load is not here (the
// engine behind synora.Synora is stood in for in the tests), so there is no Go side to track.
package go;

public abstract class Seq {
  private Seq() {}

  public interface Proxy {
    int incRefnum();
  }

  public static void touch() {}

  public static void incGoRef(int refnum, Proxy obj) {}

  public static void trackGoRef(int refnum, Proxy obj) {}
}
