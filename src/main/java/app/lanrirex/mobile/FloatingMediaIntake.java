/*
 * The one media pick that the quick-capture panel may have in flight. begin marks it pending
 * under a request id, claim ends it once with the picker's result, and process stores what was
 * picked through a Port, cleaning up the picked files on every path where no stored item points
 * at them.
 */
package app.lanrirex.mobile;

final class FloatingMediaIntake<T> {
	/** NONE is the outcome of a token that failed or was already processed: no feedback. */
	enum Outcome { SAVED, ALREADY_SAVED, FAILED_RETAINED, FAILED_CLEANED, NONE }

	enum SaveResult { SAVED, ALREADY_SAVED, FAILED }

	interface Port<T> {
		T ingest() throws Exception;

		void cleanup(T value);

		SaveResult save(String id, T values);

		boolean discard(String id);
	}

	static final class Token {
		final String requestId;
		final boolean success;
		private boolean processed;

		private Token(String requestId, boolean success) {
			this.requestId = requestId;
			this.success = success;
		}

		private synchronized boolean process() {
			if (processed)
				return false;
			processed = true;
			return true;
		}
	}

	private final QuickCaptureState.Picker picker;
	private String requestId;

	FloatingMediaIntake() {
		this(false, null);
	}

	FloatingMediaIntake(boolean pending, String requestId) {
		picker = new QuickCaptureState.Picker(pending);
		this.requestId = requestId;
	}

	boolean pending() {
		return picker.pending();
	}

	String requestId() {
		return requestId;
	}

	boolean begin(String id) {
		if (!picker.begin())
			return false;
		requestId = id;
		return true;
	}

	Token claim(boolean success) {
		if (!picker.consume())
			return null;
		picker.cancel();
		return new Token(requestId, success);
	}

	Outcome process(Token token, Port<T> port) {
		if (!token.success || !token.process())
			return Outcome.NONE;
		T value;
		try {
			value = port.ingest();
		} catch (Exception error) {
			// ingest removes the files it stored before it throws.
			return Outcome.FAILED_CLEANED;
		}
		SaveResult result;
		try {
			result = port.save(token.requestId, value);
		} catch (Exception error) {
			result = SaveResult.FAILED;
		}
		if (result == SaveResult.SAVED)
			return Outcome.SAVED;
		if (result == SaveResult.ALREADY_SAVED) {
			// The stored item keeps its own files; this pick's copies are spare.
			port.cleanup(value);
			return Outcome.ALREADY_SAVED;
		}
		// A stored item may still point at the files unless the discard removed it.
		if (!port.discard(token.requestId))
			return Outcome.FAILED_RETAINED;
		port.cleanup(value);
		return Outcome.FAILED_CLEANED;
	}
}
