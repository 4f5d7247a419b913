package com.evtetec.wheresmywaterun_ama;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
