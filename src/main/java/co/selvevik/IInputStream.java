/*
 * Exposes natively produced bytes as a java.io.InputStream. It pulls them in chunks of up to 32
 * KiB through a direct buffer that readBuffer fills from position 0. available counts the valid
 * bytes, and the buffer's position marks how many have been consumed.
 */
package co.selvevik;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class IInputStream extends InputStream
{
    static
    {
        System.loadLibrary("native-lib");
    }

    private ByteBuffer nativeData;
    private ByteBuffer buffer;
    private int available;

    private IInputStream(ByteBuffer data)
    {
        buffer = ByteBuffer.allocateDirect(0x8000);
        nativeData = data;
    }

    @Override
    public int read() throws IOException
    {
        // Masks to 0..255 so a byte of 0xFF is not mistaken for -1, the end-of-stream marker.
        if (fillBuffer() > 0) return buffer.get() & 0xFF;
        else return -1;
    }

    @Override
    public int read(byte[] b, int offset, int length)
    {
        int totalRead = 0;

        while(length > 0)
        {
            int read = fillBuffer();

            if (read > 0)
            {
                if (read > length) read = length;

                buffer.get(b, offset, read);
                totalRead += read;
                length -= read;
                offset += read;
            }
            else
            {
                // Keeps refilling until length bytes are copied; at the end of the data it returns
                // what was read so far, or -1 if nothing was.
                return totalRead > 0 ? totalRead : -1;
            }
        }

        return totalRead;
    }

    private int fillBuffer()
    {
        int remaining = available - buffer.position();

        // A refill happens only after every fetched byte has been consumed.
        if (remaining > 0)
        {
            return remaining;
        }
        else
        {
            buffer.position(0);
            available = readBuffer(nativeData, buffer, buffer.capacity());
            return available;
        }
    }

    /* Native code */

    private static native int readBuffer(ByteBuffer nativeData, Object buffer, int size);
}
