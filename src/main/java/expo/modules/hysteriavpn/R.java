package expo.modules.hysteriavpn;

public final class R {
    private R() {}
}
