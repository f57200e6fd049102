/*
 * Wraps a native scan-configuration handle, frees it when finalized, and gives scripts a small
 * value taken from a native flags word.
 */
package co.selvevik;

import android.webkit.JavascriptInterface;

import java.nio.ByteBuffer;

public class ScanConfiguration
{
    static
    {
        System.loadLibrary("native-lib");
    }

    protected final ByteBuffer nativeData;

    protected ScanConfiguration(ByteBuffer nativeData)
    {
        this.nativeData = nativeData;
    }

    @Override
    protected void finalize() throws Throwable
    {
        release(nativeData);
        super.finalize();
    }

    @JavascriptInterface
    public int getGender()
    {
        // Bits 16 and 17 of the flags, giving 0 to 3; flags of 0x00020005 give 2.
        return (getFlags(nativeData) >> 16) & 3;
    }

    private static native int getFlags(ByteBuffer object);
    private static native void release(ByteBuffer object);
}
