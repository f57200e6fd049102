/*
 * Wraps a native asset handle and forwards each call to a static native method along with that
 * handle, exposing part of the API to scripts. Assets come from load, which reads a file through a
 * channel, and their native side is released when the object is finalized. Other assets are passed
 * by their handles as animation, skeleton or texture sources, with null meaning none. Arrays
 * filled natively reach scripts as Javascript.FloatArray, or as null when the native call reports
 * failure.
 */
package co.selvevik;

import android.webkit.JavascriptInterface;

import co.selvevik.android.Console;
import co.selvevik.android.Javascript;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;

public class UffAsset
{
    static
    {
        System.loadLibrary("native-lib");
    }

    /**
     * Package-visible so GLRenderer can pass it straight to native calls; getNativeData returns
     * the same buffer to other packages.
     */
    final ByteBuffer nativeData;

    public ByteBuffer getNativeData() {
        return nativeData;
    }

    private UffAsset(ByteBuffer data)
    {
        nativeData = data;
    }

    @Override
    protected void finalize() throws Throwable
    {
        Console.log("UffAsset finalized.");
        // The native side is handed to release only here, when the collector finalizes the asset.
        release(nativeData);
        super.finalize();
    }

    // Interop

    @JavascriptInterface
    public void clear()
    {
        clear(nativeData);
    }

    @JavascriptInterface
    public boolean isCleared()
    {
        return UffAsset.isCleared(nativeData);
    }

    @JavascriptInterface
    public void animate(int frame)
    {
        UffAsset.animate(nativeData, frame);
    }

    @JavascriptInterface
    public Object getScanConfiguration()
    {
        return UffAsset.getScanConfiguration(nativeData);
    }

    @JavascriptInterface
    public Object _getScanSkinColor()
    {
        // Native code fills four floats and reports through its boolean whether it did; on false
        // the script gets null.
        float[] color = new float[4];

        if (getScanSkinColor(nativeData, color))
        {
            return new Javascript.FloatArray(color);
        }

        return null;
    }


    public int startTime() {return startTime(nativeData);}
    public int endTime() {return endTime(nativeData);}

    public int clampTime(long time)
    {
        int start = startTime();
        // Wraps time into the range from start up to end: with start 100 and end 400, time 1000
        // gives 1000 % 300 = 100, and the result is 200. A negative time keeps its sign through %,
        // so it maps below start.
        return start + (int)(time % (endTime() - start));
    }

    @JavascriptInterface
    public Object _getNodeMatrix(String nodeName, int mode, int time, int index)
    {
        // Sixteen floats are filled by getNodeMatrix; mode, time and index are passed through
        // unchanged.
        float[] result = new float[16];

        if (UffAsset.getNodeMatrix(nativeData, nodeName, result, mode, time, index))
            return new Javascript.FloatArray(result);
        else
            return null;
    }


    // Static

    public static UffAsset load(File file)
    {
        // A null file, or one that is not a regular file, yields null without opening anything.
        if (file != null && file.isFile())
        {
            // try-with-resources closes the channel whether load returns or throws.
            try (ReadableByteChannel channel = new FileInputStream(file).getChannel())
            {
                return load(channel);
            }
            catch (Exception e)
            {
                // Any failure is reported to Crashlytics and turns into a null result.
                Crashlytics.logException(e);
            }
        }

        return null;
    }


    public void setAnimation(UffAsset animationSource, String nodeGroups, float speed, int key)
    {
        // A null source is passed on as a null handle.
        ByteBuffer asset = animationSource != null ? animationSource.nativeData : null;
        UffAsset.setAnimation(nativeData, asset, nodeGroups, speed, key);
    }

    public void setSkeleton(UffAsset skeletonSource, String nodeGroups)
    {
        ByteBuffer asset = skeletonSource != null ? skeletonSource.nativeData : null;
        UffAsset.setSkeleton(nativeData, asset, nodeGroups);
    }

    @JavascriptInterface
    public int setTexture(String name, int offset, Object source, String path, int tag)
    {
        // Anything other than a UffAsset, including null, is passed as a null handle; the int
        // result comes from native code.
        ByteBuffer asset = source instanceof UffAsset ? ((UffAsset)source).nativeData : null;
        return setTexture(nativeData, name, offset, asset, path, tag);
    }

    /**
     * Tracks a deadline set duration milliseconds after construction or after the last reset,
     * measured in wall-clock time.
     */
    public static class Timeout
    {
        private long timeout;
        private long duration;

        public Timeout(long duration_)
        {
            timeout = System.currentTimeMillis() + duration_;
            duration = duration_;
        }

        public float remaining()
        {
            // Fraction of the duration still left: with a duration of 2000 and 500 ms gone, 1500 /
            // 2000 = 0.75. It drops below 0 once the deadline has passed.
            return (float)(timeout - System.currentTimeMillis()) / (float)duration;
        }

        public void reset()
        {
            // Starts a fresh deadline of the same length from now.
            timeout = System.currentTimeMillis() + duration;
        }
    }

    /* Native code */

    private static native void clear(ByteBuffer instance);
    private static native boolean isCleared(ByteBuffer instance);
    private static native void animate(ByteBuffer instance, int frame);
    private static native int setTexture(ByteBuffer instance, String name, int offset, ByteBuffer source, String path, int tag);
    private static native ScanConfiguration getScanConfiguration(ByteBuffer instance);
    private static native boolean getScanSkinColor(ByteBuffer instance, float[] out_skinColor);
    private static native int startTime(ByteBuffer instance);
    private static native int endTime(ByteBuffer instance);
    private static native boolean getNodeMatrix(ByteBuffer instance, String nodeName, float[] matrix, int mode, int time, int index);
    private static native boolean createArmConstraint(ByteBuffer instance, ByteBuffer clone, String jointA, String jointB, String segmentA, String segmentB, String armGroups);
    private static native void setAnimation(ByteBuffer instance, ByteBuffer animationSource, String nodeGroups, float speed, int key);
    private static native void setSkeleton(ByteBuffer instance, ByteBuffer skeletonSource, String nodeGroups);
    public static native UffAsset load(ReadableByteChannel stream);
    private static native void release(ByteBuffer instance);
    public static native int getInstanceCount(int which);
}
