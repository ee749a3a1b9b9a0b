/*
 * The Application subclass stores itself as a static context in onCreate and builds the
 * NetCounterApplication. It keeps a process-wide map of named objects so screens can hand over
 * objects that do not go into an intent: setIntentParameter returns a random UUID name, and the
 * receiver reads the object with getIntentParameter and frees it with removeIntentParameter.
 * UserManager loads the signed-in user lazily, through that static context.
 */
package net.welnebex.android;

import android.app.Application;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.welnebex.android.model.User;
import net.welnebex.android.netcounter.NetCounterApplication;

/**
 * The application: keeps the app context, the signed-in user (UM) and objects handed between
 * screens by name (intent parameters).
 */
public class WelneBex extends Application {

	public static final UserManager UM = new UserManager();

	private static Context context;

	/**
	 * Entries stay until removeIntentParameter is called, so each object lives as long as its name
	 * is not removed.
	 */
	private static final Map<String, Object> intentParameters = new HashMap<String, Object>();

	public NetCounterApplication netcounterApp;

	@Override
	public void onCreate() {
		super.onCreate();
		context = this;
		netcounterApp = new NetCounterApplication(this);
	}

	public static Context getContext() {
		return context;
	}

	/**
	 * Keeps the object under a new unique name, to be put in an intent instead of the object.
	 */
	public static String setIntentParameter(Object value) {
		String name = UUID.randomUUID().toString();
		setIntentParameter(name, value);
		return name;
	}

	public static void setIntentParameter(String name, Object value) {
		intentParameters.put(name, value);
	}

	public static Object getIntentParameter(String name) {
		return intentParameters.get(name);
	}

	public static void removeIntentParameter(String name) {
		intentParameters.remove(name);
	}

	/**
	 * The signed-in user. The user is stored as JSON in preferences (User.saveForContext), and is
	 * loaded from there on first use, so a restarted app still finds the user.
	 */
	public static class UserManager {
		private User currentUser;
		private boolean loaded = false;

		public synchronized User getCurrentUser() {
			// loaded is set only once the context exists, so a call before onCreate returns null
			// and the load is tried again later; when no JSON is stored, the user stays null and
			// preferences are not read again.
			if (!loaded && context != null) {
				loaded = true;
				String json = context.getSharedPreferences(User.PREFS_NAME, Context.MODE_PRIVATE)
						.getString(User.PREFS_KEY_USER, null);
				if (json != null) {
					currentUser = new User();
					currentUser.fromJSON(json, null);
				}
			}
			return currentUser;
		}

		public boolean isLoggedIn() {
			return getCurrentUser() != null;
		}

		/**
		 * Makes the user the current one and stores it.
		 */
		public synchronized void saveNewUser(User user) {
			currentUser = user;
			loaded = true;
			User.saveForContext(user, context);
		}
	}
}
