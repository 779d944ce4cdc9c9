package unnamed;

/**
 * Common base of the interstitial loaders.
 */
public abstract class AdLoaderBase {
}
