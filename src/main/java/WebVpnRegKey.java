/**
 * Java side of the native registry library (Windows only), which WebVpnPortForward.getWebVpnDll()
 * extracts and loads before any WebVpnRegKey is made. The native methods throw
 * WebVpnRegKeyException when the registry refuses.
 */
public class WebVpnRegKey {
    private int root;
    private String path;

    /**
     * Only stores root and path. The registry is not touched until a native method runs.
     */
    public WebVpnRegKey(int root, String path) {
	this.root = root;
	this.path = path;
    }

    public native Object getValue(String name);

    public native void setValue(String name, String value);

    public native int getVersion();

    public static native String getSysDir();

    public static native String getWinDir();
}
