package com.chen.game.lastbld1;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
