package uni.app.UNI1D50AD6;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "uni.app.UNI1D50AD6";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 181;
    public static final String VERSION_NAME = "9.3.6.5";
    public static final String OAK = "YOUR_OAK_KEY";
    public static final String UTSVersion = "31443530414436";
}
