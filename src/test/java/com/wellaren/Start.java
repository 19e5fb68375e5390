package com.wellaren;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.wellaren.activity.MainActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.data.forum.ForumSession;

import forumserver.ForumServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: runs the app's MainActivity under Robolectric against the forum server stand-in and
 * prints what the account screen shows, and the app's log. Options: -Dtheme=DARK; -DuserName=... -Dpassword=...
 * (put in the credential store first, as a sign-in would); -Dtap=... taps that row (and Yes on
 * the sign-out prompt) and prints the screen again.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		ShadowLog.stream = System.out;
		ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
		app.config.theme.PrimaryBgColor = System.getProperty("theme", app.config.theme.PrimaryBgColor);
		ForumSession session = app.forumService.getSession(app.config.forumModuleId);
		app.credentialStore.setUserName(session, System.getProperty("userName"));
		app.credentialStore.setPassword(session, System.getProperty("password"));
		ForumServer server = new ForumServer(session.url);
		try {
			MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			Screen.settle();
			System.out.println(Screen.print(activity));
			String tap = System.getProperty("tap");
			if (tap != null) {
				Screen.tap(activity, tap);
				AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestDialog();
				if (prompt != null) {
					prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				}
				Screen.settle();
				System.out.println("Tapped " + tap + ", started: " + shadowOf(app).getNextStartedActivity()
						+ "\n" + Screen.print(activity));
			}
		}
		finally {
			server.stop();
		}
	}
}
