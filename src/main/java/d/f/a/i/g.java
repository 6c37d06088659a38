package d.f.a.i;

/**
 * Generated constants of the navigation SDK, read by SdkInfo.
 */
public final class g {
    public static final int API_LEVEL = 1;
    public static final String SDK_VERSION = "1.0";
}
