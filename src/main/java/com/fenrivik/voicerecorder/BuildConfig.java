package com.fenrivik.voicerecorder;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
