package uts.sdk.modules.aiceHttpd;

public final class R {
    private R() {
    }
}
