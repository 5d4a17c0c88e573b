package org.miroro.sipua;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
