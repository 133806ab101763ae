package com.valvinor.content;

/**
 * The BuildConfig class provides constants with information about the build.
 */
public final class BuildConfig {
    /** Whether this is a debug build. */
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    /** The build type. */
    public static final String BUILD_TYPE = "debug";
    /** The library package name. */
    public static final String LIBRARY_PACKAGE_NAME = "com.valvinor.content";
    /** The version code. */
    public static final int VERSION_CODE = 1;
    /** The version name. */
    public static final String VERSION_NAME = "1.0";
}
