package ir.solvezo.share4;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
