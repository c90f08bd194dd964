/*
 * Drives one start-up by hand: from the login screen, optionally types the account and password
 * given as system properties, then prints the simple name of the screen reached, with the latest
 * toast if there was one.
 */
package de.renvino.webweaver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;

/**
 * Starts the app by hand under Robolectric against the stand-in server, and prints the screen it reached:
 * StartAppActivity, the device question (personal), the login screen, and with an account given, the main menu.
 * Surefire runs it only when asked:
 * {@code mvn test -Dtest=StartApp [-Daccount=alice@portal.example -Dpassword=alice-pass-1]}
 */
public class StartApp extends AppTestCase {

	@Test
	public void start() {
		Activity screen = loginScreen(true);
		String account = System.getProperty("account");
		if (account != null) {
			type((LoginActivity) screen, account, System.getProperty("password", ""));
			// Waits for whichever comes first: a toast, or an activity started by the login.
			waitFor("the main menu or an error", () -> latestToast() != null || shadowOf(app).peekNextStartedActivity() != null);
			// A toast is taken as a failed login, so the screen stays the login screen and the
			// toast is printed with it.
			if (latestToast() == null) {
				screen = follow(FunctionOverviewActivity.class);
			}
		}
		System.out.println("reached: " + screen.getClass().getSimpleName() + (latestToast() != null ? " (" + latestToast() + ")" : ""));
	}
}
