package de.renvino.webweaver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app by hand under Robolectric against the stand-in server, and prints the screen it reached:
 * StartAppActivity, the device question (personal), the login screen, and with an account given, the main menu.
 * Surefire runs it only when asked:
 * {@code mvn test -Dtest=StartApp [-Daccount=alice@portal.example -Dpassword=alice-pass-1]}
 */
public class StartApp extends AppTestCase {

	@Test
	public void start() {
		launch(StartAppActivity.class, new Intent(app, StartAppActivity.class));
		waitFor("the device question", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Activity screen = follow(LoginActivity.class);
		String account = System.getProperty("account");
		if (account != null) {
			((EditText) screen.findViewById(R.id.activityLogin_textLogin)).setText(account);
			((EditText) screen.findViewById(R.id.activityLogin_textPassword)).setText(System.getProperty("password", ""));
			screen.findViewById(R.id.activityLogin_buttonLogin).performClick();
			waitFor("the main menu or an error", () -> latestToast() != null || shadowOf(app).peekNextStartedActivity() != null);
			if (latestToast() == null) {
				screen = follow(FunctionOverviewActivity.class);
			}
		}
		System.out.println("reached: " + screen.getClass().getSimpleName() + (latestToast() != null ? " (" + latestToast() + ")" : ""));
	}
}
