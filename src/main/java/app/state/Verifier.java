package app.state;

import app.error.CodedException;

import java.io.IOException;

/**
 * A result that must be processed and verified before it is handed on.
 */
public interface Verifier {

	/**
	 * Per the contract above, processing comes before verify decides whether the result goes on.
	 */
	Processor getProcessor();

	boolean verify() throws CodedException, IOException;

	interface Processor {
		void process() throws CodedException, IOException;

		void close() throws IOException;
	}
}
