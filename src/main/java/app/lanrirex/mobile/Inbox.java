/*
 * Items captured outside the page (shares, drops, the quick-capture panel and its media picks)
 * wait here until the page keeps them. They are one JSON array under "inbox" in the
 * "lanrirex-state" preferences, oldest first, each {id, text, attachments}. Every write commits,
 * so each result reports the write, and one lock keeps the UI, bridge and worker threads from
 * interleaving their read-modify-write steps.
 */
package app.lanrirex.mobile;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Inbox {
	private static final Object LOCK = new Object();
	private static final String ITEMS = "inbox";
	private static final String DRAFT_ID = "quickCaptureDraftId";
	private static final String DRAFT = "quickCaptureDraft";

	private Inbox() {
	}

	static boolean add(Context context, String text, JSONArray attachments) {
		synchronized (LOCK) {
			try {
				JSONArray items = items(context);
				items.put(item(UUID.randomUUID().toString(), text, attachments));
				return store(context, items);
			} catch (JSONException error) {
				return false;
			}
		}
	}

	static String get(Context context) {
		synchronized (LOCK) {
			try {
				return items(context).toString();
			} catch (JSONException error) {
				return "[]";
			}
		}
	}

	/**
	 * False for an unknown id, as for a failed write.
	 */
	static boolean ack(Context context, String id) {
		synchronized (LOCK) {
			try {
				JSONArray items = items(context);
				int index = indexOf(items, id);
				if (index < 0)
					return false;
				items.remove(index);
				return store(context, items);
			} catch (JSONException error) {
				return false;
			}
		}
	}

	/**
	 * The pick's request id becomes the item id, so a pick that was already stored is not added
	 * twice.
	 */
	static FloatingMediaIntake.SaveResult addMedia(Context context, String id,
		JSONArray values) {
		synchronized (LOCK) {
			try {
				JSONArray items = items(context);
				if (indexOf(items, id) >= 0)
					return FloatingMediaIntake.SaveResult.ALREADY_SAVED;
				items.put(item(id, "", values));
				return store(context, items)
					? FloatingMediaIntake.SaveResult.SAVED
					: FloatingMediaIntake.SaveResult.FAILED;
			} catch (JSONException error) {
				return FloatingMediaIntake.SaveResult.FAILED;
			}
		}
	}

	/**
	 * True when no item with that id remains stored afterwards.
	 */
	static boolean discardMedia(Context context, String id) {
		synchronized (LOCK) {
			try {
				JSONArray items = items(context);
				int index = indexOf(items, id);
				if (index < 0)
					return true;
				items.remove(index);
				return store(context, items);
			} catch (JSONException error) {
				return false;
			}
		}
	}

	static boolean writeQuickCaptureDraft(Context context, String id, String text) {
		synchronized (LOCK) {
			return prefs(context).edit().putString(DRAFT_ID, id).putString(DRAFT, text)
				.commit();
		}
	}

	/**
	 * Stores the text under the draft's id, replacing an item a retried save already stored, and
	 * clears the draft in the same commit.
	 */
	static boolean saveQuickCapture(Context context, String id, String text) {
		synchronized (LOCK) {
			try {
				JSONArray items = items(context);
				int index = indexOf(items, id);
				JSONObject item = item(id, text, new JSONArray());
				if (index < 0)
					items.put(item);
				else
					items.put(index, item);
				return prefs(context).edit().putString(ITEMS, items.toString())
					.remove(DRAFT_ID).remove(DRAFT).commit();
			} catch (JSONException error) {
				return false;
			}
		}
	}

	private static JSONObject item(String id, String text, JSONArray attachments)
	throws JSONException {
		return new JSONObject().put("id", id).put("text", text)
			.put("attachments", attachments);
	}

	private static int indexOf(JSONArray items, String id) throws JSONException {
		for (int index = 0; index < items.length(); index++)
			if (items.getJSONObject(index).getString("id").equals(id))
				return index;
		return -1;
	}

	private static boolean store(Context context, JSONArray items) {
		return prefs(context).edit().putString(ITEMS, items.toString()).commit();
	}

	private static JSONArray items(Context context) throws JSONException {
		return new JSONArray(prefs(context).getString(ITEMS, "[]"));
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("lanrirex-state", Context.MODE_PRIVATE);
	}
}
