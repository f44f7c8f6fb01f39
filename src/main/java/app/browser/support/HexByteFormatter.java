/*
 * Turns each byte of the wrapped array, chosen by index, into two lowercase hex digits.
 */
package app.browser.support;

import com.annimon.stream.function.IntFunction;

// Lazy map from index to hex-formatted String
public final class HexByteFormatter implements IntFunction
{
    public final byte[] bytes;

    public HexByteFormatter(byte[] bytesArg)
    {
        bytes = bytesArg;
    }

    @Override
    public Object apply(int index)
    {
        // A Byte argument prints unsigned as two hex digits: 10 gives 0a and -1 gives ff.
        return String.format("%02x", Byte.valueOf(bytes[index]));
    }
}
