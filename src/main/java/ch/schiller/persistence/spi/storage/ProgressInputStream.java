/*
 * Wraps a stream and reports a running byte count to its listeners after every read that returns
 * data. Listeners are called synchronously inside read, in the order they were added.
 */
package ch.schiller.persistence.spi.storage;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Counts the bytes read and tells each listener {@code bytes * maxProgress / totalLength}.
 */
public class ProgressInputStream extends FilterInputStream {

	private final long maxProgress;
	private final long totalLength;
	private final List<IProgressListener> listeners = new ArrayList<>();
	/**
	 * Running total shared by both read methods.
	 */
	private long bytes;

	public ProgressInputStream(InputStream in, long maxProgress, long totalLength) {
		super(in);
		this.maxProgress = maxProgress;
		this.totalLength = totalLength;
	}

	/**
	 * @param listener is told the progress after each read
	 */
	public void addProgressListener(IProgressListener listener) {
		listeners.add(listener);
	}

	@Override
	public int read() throws IOException {
		int b = super.read();
		// End of stream (-1) counts nothing and tells no listener.
		if ( b != -1 )
			progress(1);
		return b;
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		int n = super.read(buffer, offset, length);
		if ( n > 0 )
			progress(n);
		return n;
	}

	private void progress(int n) {
		bytes += n;
		// Example: 50 of 200 bytes read with maxProgress 100 gives 50 * 100 / 200 = 25.
		ProgressEvent event = new ProgressEvent(this, bytes, (short) (bytes * maxProgress / totalLength));
		for ( IProgressListener listener : listeners )
			listener.progressUpdate(event);
	}
}
