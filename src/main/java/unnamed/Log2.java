package unnamed;

/**
 * Warnings of the image loader.
 */
public class Log2 {

    public static void warn(String msg) {
        AdLog.getInstance().error(Log2.class, msg);
    }
}
