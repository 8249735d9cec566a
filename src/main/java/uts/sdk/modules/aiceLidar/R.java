package uts.sdk.modules.aiceLidar;

public final class R {
    private R() {
    }
}
