/*
 * Six image resize modes; allModes returns a new array of them, in declaration order, on each
 * call.
 */
package unnamed;

public enum ResizeMode {

    NONE,

    NONE_SAFE,

    IN_SAMPLE_POWER_OF_2,

    IN_SAMPLE_INT,

    EXACTLY,

    EXACTLY_STRETCHED;

    public static ResizeMode[] allModes() {
        return new ResizeMode[]{NONE, NONE_SAFE, IN_SAMPLE_POWER_OF_2, IN_SAMPLE_INT, EXACTLY, EXACTLY_STRETCHED};
    }
}
