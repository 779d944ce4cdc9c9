package unnamed;

/**
 * Generates a key from a URI
 *
 */
public interface KeyGenerator {

	/**
	 * Generates key using image URI
	 * 
	 * @param imageUri
	 *            URI to generate key for
	 * @return key for the URI
	 */
	String generate(String imageUri);
}
