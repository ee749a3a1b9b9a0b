/*
 * Before each test a stub server is started and the app pointed at it. AsyncTask work is made to
 * run at once, and chosen static fields are set back by reflection. After each test the server is
 * stopped. Subclasses then use signIn to get a user, idle to run queued main-thread work, and
 * serverState to read what the server stored.
 */
package net.welnebex.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import net.welnebex.android.model.User;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubserver.StubServer;

/**
 * Runs each test against a fresh stub server on a loopback port, with AsyncTask work run at once
 * and the app's static state cleared, as a freshly started process would have it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected StubServer server;

	@Before
	public void startServer() throws Exception {
		// The base URL below uses the port the server reports, so no port number is fixed in the
		// tests.
		server = StubServer.start(0);
		System.setProperty("welnebex.server.url", "http://127.0.0.1:" + server.getPort());
		// Runnable::run does each AsyncTask's background work on the calling thread, inside
		// execute. Results posted to the main thread still wait for idle.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Static fields keep their values between tests, so each one is set back to what a new
		// process would have. Several of these fields belong to the UM object rather than to a
		// class.
		clearStatic(WelneBex.UM, "currentUser", null);
		clearStatic(WelneBex.UM, "loaded", false);
		clearStatic(net.welnebex.android.model.LocationAlert.class, "savedLocationsAlerts", null);
		clearStatic(net.welnebex.android.service.SubmitResponseInQue.class, "started", false);
		clearStatic(net.welnebex.android.service.C2DMReceiver.class, "lastActivity", null);
		clearStatic(net.welnebex.android.service.LocationReceiver.class, "_self", null);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	protected static void clearStatic(Object owner, String name, Object value) throws Exception {
		// The owner is either a Class, for a static field, or an object such as WelneBex.UM, whose
		// own field is set.
		Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		// A static field is set with a null receiver.
		field.set(owner instanceof Class ? null : owner, value);
	}

	/** Runs what the main looper has queued, including what that work queues in turn. */
	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Signs the seed panelist in as LoginTask would leave it: the server's user, saved. */
	protected User signIn(String email, String password) throws Exception {
		User user = new User();
		user.setEmail(email);
		user.setPassword(password);
		// The login work runs inside execute. idle then runs what it posted to the main thread,
		// after which the saved current user is read.
		new net.welnebex.android.service.LoginTask(WelneBex.getContext(), null).execute(user);
		idle();
		return WelneBex.UM.getCurrentUser();
	}

	protected User signInPanelist() throws Exception {
		return signIn("panelist@example.com", "secret1");
	}

	/** A collection of the stub server's state, read back over its plain GET. */
	protected JSONArray serverState(String collection) throws Exception {
		// A bare GET with no body. The whole reply is read as UTF-8 and must be a single JSON
		// array.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + "/state/" + collection).openConnection();
		return new JSONArray(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}
}
