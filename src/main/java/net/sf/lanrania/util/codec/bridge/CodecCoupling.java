package net.sf.lanrania.util.codec.bridge;

/**
 * Gives the shared codec bridges.
 */
public class CodecCoupling {
    private static final JsonCodecBridge JSON = new JsonCodecBridge();

    public static JsonCodecBridge jsonCodecBridge() {
        return JSON;
    }
}
