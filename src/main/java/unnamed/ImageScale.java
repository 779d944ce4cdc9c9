/*
 * The single-value scale mode that ImageTarget.getScaleType reports.
 */
package unnamed;

/**
 * How an image fills its target. CROP: the decoded image covers the whole target, so neither side
 * is decoded smaller than the target's.
 */
public enum ImageScale {
    CROP
}
