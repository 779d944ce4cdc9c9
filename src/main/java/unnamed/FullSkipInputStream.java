package unnamed;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Wrapper for Input Stream which keeps skipping until the requested number of
 * bytes is skipped or the end of the stream is reached
 */
public class FullSkipInputStream extends FilterInputStream {
	public FullSkipInputStream(InputStream inputStream) {
		super(inputStream);
	}

	@Override
	public long skip(long bytes) throws IOException {
		// Returns fewer than requested only at end of stream; a zero or negative request returns
		// 0.
		long totalSkipped = 0;
		while (totalSkipped < bytes) {
			long skipped = in.skip(bytes - totalSkipped);
			// A zero skip does not prove end of stream; reading one byte tells them apart and
			// counts as one skipped.
			if (skipped == 0) {
				if (read() < 0) {// EOF
					break;
				} else {
					skipped = 1;
				}
			}
			totalSkipped += skipped;
		}
		return totalSkipped;
	}
}
