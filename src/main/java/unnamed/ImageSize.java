/*
 * Immutable width and height pair, with helpers that derive resized copies.
 */
package unnamed;

public class ImageSize {

	public final int width;
	public final int height;

	public ImageSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public ImageSize(int width, int height, int rotation) {
		// A rotation that is a multiple of 180 keeps the order, while 90 turns 1920x1080 into
		// 1080x1920; -90 swaps too, since -90 % 180 is -90.
		if (rotation % 180 == 0) {
			this.width = width;
			this.height = height;
		} else {
			this.width = height;
			this.height = width;
		}
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/**
	 * Scales dimensions <b>in</b>. i.e. new dimension = (current dimension) / scale
	 */
	public ImageSize divide(int scale) {
		// Integer division truncates, so 101x75 divided by 2 gives 50x37, and a scale of 0 throws
		// ArithmeticException.
		return new ImageSize(width / scale, height / scale);
	}

	/**
	 * Scales dimensions, i.e. new dimension = (current dimension) * scale
	 */
	public ImageSize scale(float scale) {
		return new ImageSize((int) (width * scale), (int) (height * scale));
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(9);
		sb.append(width).append("x").append(height);
		return sb.toString();
	}
}
