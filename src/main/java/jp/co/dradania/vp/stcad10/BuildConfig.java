package jp.co.dradania.vp.stcad10;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
