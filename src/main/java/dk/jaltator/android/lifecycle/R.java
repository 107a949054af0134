package dk.jaltator.android.lifecycle;

public final class R {
    private R() {}
}
