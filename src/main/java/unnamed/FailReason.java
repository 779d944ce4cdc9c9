/*
 * Holds the category of a failed image load as a public final FailType. The constructor sets it
 * once, and it is read either directly or through getType.
 */
package unnamed;

/**
 * Why an image could not be loaded.
 */
public class FailReason {

    public enum FailType {
        /** The image could not be read from the network, the assets or the disk cache. */
        IO_ERROR,
        /** The data was read but is no image BitmapFactory can decode. */
        DECODING_ERROR,
        OUT_OF_MEMORY,
        UNKNOWN
    }

    public final FailType type;

    public FailReason(FailType type) {
        this.type = type;
    }

    public FailType getType() {
        return type;
    }
}
