package unnamed;

/**
 * Enumerates where loaded data came from
 *
 */
public enum CacheSource {
    /**
     * Declaration order fixes the ordinal values.
     */
    NETWORK, 
    DISC_CACHE, 
    MEMORY_CACHE;
}
