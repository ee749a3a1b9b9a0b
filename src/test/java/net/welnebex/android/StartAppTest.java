/*
 * Finds the launcher activity by reading the manifest with a regular expression and builds it
 * through Robolectric. It then walks the window's view tree to print every visible text or hint.
 * The test passes when the printed screen shows the email, password and sign-in texts.
 */
package net.welnebex.android;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Starts the app as a launcher would: the MAIN/LAUNCHER activity of the manifest, against the stub
 * server, and prints what its first screen shows. The README's start command runs this test.
 */
public class StartAppTest extends AppTestBase {

	@Test
	public void launcherShowsTheLoginScreen() throws Exception {
		String manifest = new String(Files.readAllBytes(Paths.get("src/main/AndroidManifest.xml")), "UTF-8");
		// Captures an activity's name, then matches on to the LAUNCHER category without crossing a
		// closing activity tag. This keeps the match from taking the category of a later activity.
		// DOTALL lets the match run over line breaks.
		Matcher m = Pattern.compile("<activity[^>]*android:name=\"([\\w.]+)\"[^>]*>(?:(?!</activity>).)*android.intent.category.LAUNCHER", Pattern.DOTALL).matcher(manifest);
		assertTrue(m.find());
		@SuppressWarnings("unchecked")
		Activity launcher = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(m.group(1))).setup().get();
		StringBuilder shown = new StringBuilder();
		print(launcher.getWindow().getDecorView(), shown);
		System.out.println("Screen " + launcher.getClass().getName() + ":\n" + shown);
		String text = shown.toString();
		// The printed text is the failure message, so a failed run shows the whole screen.
		assertTrue(text, text.contains("Email") && text.contains("Password") && text.contains("Sign in"));
	}

	private static void print(View view, StringBuilder out) {
		// A view that is GONE or INVISIBLE is skipped along with everything inside it.
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView) {
			TextView t = (TextView) view;
			String kind = view.getClass().getSimpleName();
			// A view with text prints as class name, colon, text. An empty field with the hint
			// Email prints as its class name followed by Email in parentheses.
			if (t.getText().length() > 0) out.append(kind).append(": ").append(t.getText()).append('\n');
			else if (t.getHint() != null) out.append(kind).append(" (").append(t.getHint()).append(")\n");
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), out);
		}
	}
}
