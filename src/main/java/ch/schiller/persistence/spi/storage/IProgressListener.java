package ch.schiller.persistence.spi.storage;

import java.util.EventListener;

/**
 * Is told the progress of a transfer.
 */
public interface IProgressListener extends EventListener {

	/**
	 * @param event the bytes transferred so far and their progress
	 */
	void progressUpdate(ProgressEvent event);
}
