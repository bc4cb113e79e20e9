package ru.zendanex.app;

public final class BuildConfig {
    /** True only for the store build. */
    public static final boolean STORE = false;

    private BuildConfig() {}
}
