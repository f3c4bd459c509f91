/*
 * Holds one flags constant, zero, which the advertising ID proxy reads.
 */
package advertising;

public final class AdvertisingIdConstants {
    public static final int DEFAULT_FLAGS = 0;

    static {
        AdvertisingIdConstants.class.getClassLoader();
    }

    private AdvertisingIdConstants() {
    }
}
