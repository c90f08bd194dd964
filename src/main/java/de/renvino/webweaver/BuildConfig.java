package de.renvino.webweaver;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "de.renvino.webweavervhscloud";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "vhscloud";
    public static final int VERSION_CODE = 53;
    public static final String VERSION_NAME = "2.2.3";
}
