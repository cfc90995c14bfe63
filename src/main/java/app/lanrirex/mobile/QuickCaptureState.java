/*
 * Pure state logic behind a floating quick-capture bubble: sizes derived from screen density, tap
 * classification, paste joining, a one-shot picker guard and a draft persisted through a
 * DraftStore. Taps expects down, any moves, then up; after up returns WAIT, the caller keeps the
 * generation and later passes it to fire. Draft writes on every change and starts a fresh id after
 * a successful save.
 */
package app.lanrirex.mobile;

import java.util.UUID;

final class QuickCaptureState {
	interface DraftStore {
		boolean write(String id, String text);
		boolean save(String id, String text);
	}

	static final class Sizes {
		final int target;
		final int logo;
		final int y;
		final int panelWidth;

		private final float density;
		private final int width;

		Sizes(float density, int width, int height, float y) {
			this.density = density;
			this.width = width;
			this.target = dp(56);
			this.logo = dp(48);
			// Clamped to at least 24dp and at most 80dp above the bottom; at density 2, height
			// 1000 and y 600, 1200 is cut to 840. If the screen is too short, the 24dp floor wins.
			this.y = Math.max(dp(24), Math.min(height - dp(80), Math.round(y * density)));
			// At density 2 and width 700 this is min(652, 760) = 652.
			this.panelWidth = Math.min(width - dp(24), dp(380));
		}

		// Horizontal position of the bubble when docked to the left or right edge; undocked it is half hidden.
		int dockX(boolean right, boolean docked) {
			return right ? width - dp(docked ? 64 : 28) : docked ? dp(8) : -dp(28);
		}

		private int dp(int value) {
			return Math.round(value * density);
		}
	}

	// Tells single taps, double taps and drags apart; each state change bumps the generation so stale delayed taps are ignored.
	static final class Taps {
		static final int WAIT = 0;
		static final int DOUBLE = 1;
		static final int DRAG = 2;

		private long firstUp = -1;
		private int generation;
		private boolean pointer;
		private boolean doublePress;
		private boolean dragging;

		void down(long now, int timeout) {
			// Clearing firstUp means the first tap can no longer fire once a second press starts.
			doublePress = firstUp >= 0 && now - firstUp <= timeout;
			firstUp = -1;
			pointer = true;
			dragging = false;
			generation++;
		}

		void move() {
			dragging = true;
			doublePress = false;
			firstUp = -1;
			generation++;
		}

		int up(long now) {
			pointer = false;
			if (dragging) {
				cancel();
				return DRAG;
			}
			if (doublePress) {
				cancel();
				return DOUBLE;
			}
			firstUp = now;
			return WAIT;
		}

		/**
		 * True only if no finger is down, no event came after the captured generation and the tap
		 * was not already fired.
		 */
		boolean fire(int expected) {
			if (pointer || expected != generation || firstUp < 0)
				return false;
			firstUp = -1;
			return true;
		}

		int generation() {
			return generation;
		}

		void cancel() {
			firstUp = -1;
			pointer = false;
			doublePress = false;
			dragging = false;
			generation++;
		}
	}

	static final class Paste {
		static String append(String current, CharSequence selection) {
			// Null means nothing to append; the text itself is kept untrimmed.
			if (selection == null || selection.toString().trim().isEmpty())
				return null;
			String text = selection.toString();
			return (current == null || current.isEmpty() ? "" : current + "\n") + text;
		}
	}

	static final class Picker {
		private boolean pending;
		private boolean consumed;

		Picker() {
		}

		Picker(boolean pending) {
			this.pending = pending;
		}

		boolean begin() {
			if (pending)
				return false;
			pending = true;
			consumed = false;
			return true;
		}

		void cancel() {
			pending = false;
			consumed = false;
		}

		boolean consume() {
			// Only the first consume after a begin succeeds.
			if (!pending || consumed)
				return false;
			consumed = true;
			return true;
		}

		boolean pending() {
			return pending;
		}
	}

	static final class Draft {
		private final DraftStore store;

		private String id;
		private String text;
		private boolean dirty;

		Draft(String id, String text, DraftStore store) {
			// A null or empty id gets a random one.
			this.id = id == null || id.isEmpty() ? UUID.randomUUID().toString() : id;
			this.text = text;
			this.store = store;
		}

		boolean canDismiss() {
			if (dirty)
				dirty = !store.write(id, text);
			return !dirty;
		}

		void change(String text) {
			this.text = text;
			dirty = !store.write(id, text);
		}

		boolean save() {
			if (store.save(id, text)) {
				text = "";
				dirty = false;
				// A new id keeps the next draft from overwriting the saved one.
				id = UUID.randomUUID().toString();
				return true;
			}
			// Marking dirty makes canDismiss retry the write.
			dirty = true;
			return false;
		}

		String text() {
			return text;
		}

		boolean dirty() {
			return dirty;
		}
	}
}
