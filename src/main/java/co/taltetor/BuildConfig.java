package co.taltetor;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
