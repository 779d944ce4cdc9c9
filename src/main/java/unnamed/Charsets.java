package unnamed;

import java.nio.charset.Charset;

public class Charsets {

    /**
     * The one charset LineReader accepts.
     */
    public static final Charset DEFAULT = Charset.forName("UTF-8");
}
