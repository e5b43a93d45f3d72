package ch.schiller.persistence.spi.storage;

import java.util.EventObject;

public class ProgressEvent extends EventObject {

	private final long bytes;
	private final short percent;

	public ProgressEvent(Object source, long bytes, short percent) {
		super(source);
		this.bytes = bytes;
		this.percent = percent;
	}

	/**
	 * @return the bytes transferred so far
	 */
	public long getBytes() {
		return bytes;
	}

	/**
	 * @return the progress so far, 100 when done
	 */
	public short getPercent() {
		return percent;
	}
}
