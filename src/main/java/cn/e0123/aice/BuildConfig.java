package cn.e0123.aice;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "cn.e0123.aice";

    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "1.4.1";
    public static final int VERSION_CODE = 141;
    public static final String UTSVersion = "39324435463136";
    public static final String OAK = "YOUR_APP_KEY";
}
