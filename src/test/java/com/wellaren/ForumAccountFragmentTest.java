/*
 * Drives the forum account screen under Robolectric against a local ForumServer bound to the port
 * of the session's URL, so ForumService's real HTTP calls get answers from the server's data file.
 * Each test starts a fresh server, launches MainActivity with chosen stored credentials, then
 * waits with Screen.settle for the shared background thread and the main looper. It reads the
 * account and forum cards as label lists such as "[Account, Sign in, Sign up]". Many tests edit
 * the shared ForumSession directly and refresh, to check how the cards, menu and started
 * activities follow it.
 */
package com.wellaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.instalar.whatsapp.para.tablet.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.data.forum.ForumSession;
import com.wellaren.forum.account.ForumAccountFragment;

import forumserver.ForumServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class ForumAccountFragmentTest {

	private ApplicationContext app;
	private ForumSession session;
	/**
	 * Recreated per test and stopped after it, so the port is free for the next test's server.
	 */
	private ForumServer server;

	@Before
	public void startServer() throws Exception {
		app = (ApplicationContext) RuntimeEnvironment.getApplication();
		// The same session object that the fragment reads, so edits to it here show up after a
		// refresh.
		session = app.forumService.getSession(app.config.forumModuleId);
		server = new ForumServer(session.url);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private MainActivity launch(String userName, String password) throws InterruptedException {
		// Stored before the activity is built, so the first load signs in with them; passing null
		// for both removes the keys and launches as a guest.
		app.credentialStore.setUserName(session, userName);
		app.credentialStore.setPassword(session, password);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Screen.settle();
		return activity;
	}

	private static String account(AppCompatActivity activity) {
		// Gives the card's title and row labels, for example "[alice, Messages, Profile, Sign
		// out]", or "[hidden]".
		return Screen.card(activity, R.id.card_account).toString();
	}

	private static String forum(MainActivity activity) {
		return Screen.card(activity, R.id.card_forum).toString();
	}

	private static void refresh(MainActivity activity) throws InterruptedException {
		shadowOf(activity).clickMenuItem(R.id.menu_refresh);
		Screen.settle();
	}

	private static String avatar(MainActivity activity) {
		// The controller's text includes its image URI, which the tests match against
		// "/avatar/17.png" or a res:/ default avatar.
		return ((SimpleDraweeView) activity.findViewById(R.id.card_header_ico)).getController().toString();
	}

	private static int icon(MainActivity activity, int id) {
		// Returns the drawable resource the menu item's icon was created from, for example
		// ic_refresh_white_24dp.
		return shadowOf(shadowOf(activity).getOptionsMenu().findItem(id).getIcon()).getCreatedFromResId();
	}

	private Intent started(String screen) {
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals("com.wellaren.activity.forum.Forum" + screen + "Activity", intent.getComponent().getClassName());
		// The -1 default makes a missing module id extra fail this check.
		assertEquals(app.config.forumModuleId, intent.getLongExtra("ARG_MODULE_ID", -1));
		return intent;
	}

	private static void requested(MainActivity activity, String screen, int requestCode) {
		// For rows that start an activity for a result; Sign in uses request code 3 and Sign up
		// uses 7.
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("com.wellaren.activity.forum.Forum" + screen + "Activity", request.intent.getComponent().getClassName());
		assertEquals(requestCode, request.requestCode);
	}

	private static ForumAccountFragment fragment(MainActivity activity) {
		return (ForumAccountFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	private static boolean logged(Class<? extends Exception> type) {
		// Robolectric keeps the log entries, so this finds any exception that ErrorLogger.log
		// received in this test.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ErrorLogger")) {
			if (type.isInstance(item.throwable)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void loadShowsProgressUntilBothCardsAreBuilt() throws Exception {
		// Blocks the single shared background thread, so the fragment's load task waits in the
		// queue behind it.
		CountDownLatch gate = Screen.hold();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// While the load is held back, the progress bar shows and both cards stay hidden.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.progress).getVisibility());
		assertEquals("[hidden]", account(activity));
		assertEquals("[hidden]", forum(activity));
		gate.countDown();
		Screen.settle();
		assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
		// With no stored credentials the guest card shows Sign in and Sign up, and the forum card
		// shows no People row.
		assertEquals("[Account, Sign in, Sign up]", account(activity));
		assertEquals("[Forum, Statistics]", forum(activity));
	}

	@Test
	public void themeDarkGivesDarkLayoutsAndAnyOtherLight() throws Exception {
		MainActivity activity = launch(null, null);
		assertEquals(app.getResources().getColor(R.color.theme_light_title), ((TextView) activity.findViewById(R.id.card_header_title)).getCurrentTextColor());
		// MainActivity.refresh builds a new fragment, which picks up the changed theme value.
		app.config.theme.PrimaryBgColor = "DARK";
		activity.refresh();
		Screen.settle();
		// With "DARK", the header and row labels turn white and the default avatar is the dark
		// one; any other value uses theme_light_title.
		assertEquals(Color.WHITE, ((TextView) activity.findViewById(R.id.card_header_title)).getCurrentTextColor());
		assertEquals(Color.WHITE, ((TextView) activity.findViewById(R.id.row_label)).getCurrentTextColor());
		assertTrue(avatar(activity).contains("res:/" + R.drawable.default_avatar_dark));
	}

	@Test
	public void accountCardFollowsUserAndConfig() throws Exception {
		MainActivity activity = launch("alice", "wonderland");
		// The server accepts alice/wonderland; her config offers private messages, and her avatar
		// comes from the member's avatarUrl.
		assertEquals("[alice, Messages, Profile, Sign out]", account(activity));
		assertTrue(avatar(activity).contains("/avatar/17.png"));
		// An empty user name turns the title back to "Account", and the avatar falls back to the
		// light default.
		session.user.userName = "";
		session.forumConfig.privateMessages = false;
		session.forumConfig.conversations = true;
		refresh(activity);
		assertEquals("[Account, Conversations, Profile, Sign out]", account(activity));
		assertTrue(avatar(activity).contains("res:/" + R.drawable.default_avatar_light));
	}

	@Test
	public void refusedSignInIsLoggedAndShowsSignedOut() throws Exception {
		MainActivity activity = launch("alice", "wrong");
		// The wrong password draws a 403, which ForumService.request raises as an IOException, and
		// the card then shows the guest rows.
		assertTrue(logged(java.io.IOException.class));
		assertEquals("[Account, Sign in, Sign up]", account(activity));
	}

	@Test
	public void peopleNeedsConfigUnrestrictedAndAllowedOrSignedIn() throws Exception {
		MainActivity activity = launch(null, null);
		// A User object alone counts as signed in, which is enough to show People while the forum
		// is not restricted.
		session.user = new ForumSession.User();
		refresh(activity);
		assertEquals("[Forum, People, Statistics]", forum(activity));
		// restricted hides People even for a signed-in user.
		session.forumConfig.restricted = true;
		refresh(activity);
		assertEquals("[Forum, Statistics]", forum(activity));
		// With the server down and the session's config and user cleared, People is hidden and the
		// Sign up row is gone as well.
		server.stop();
		session.user = null;
		session.forumConfig = null;
		refresh(activity);
		assertEquals("[Forum, Statistics]", forum(activity));
		assertEquals("[Account, Sign in]", account(activity));
	}

	@Test
	public void rowTapsStartTheirScreens() throws Exception {
		MainActivity activity = launch(null, null);
		Screen.tap(activity, "Sign in");
		// Sign in and Sign up start for a result; Statistics is a plain start.
		requested(activity, "SignIn", 3);
		Screen.tap(activity, "Sign up");
		requested(activity, "SignUp", 7);
		Screen.tap(activity, "Statistics");
		started("Statistics");
		session.user = new ForumSession.User();
		session.user.userName = "alice";
		session.user.userId = "17";
		// Conversations needs both sign-in and the config flag; Messages comes from the server's
		// privateMessages value.
		session.forumConfig.conversations = true;
		refresh(activity);
		Screen.tap(activity, "Messages");
		started("Message");
		Screen.tap(activity, "Conversations");
		started("Conversation");
		Screen.tap(activity, "Profile");
		Intent profile = started("Profile");
		// Profile receives the signed-in user's name and id as extras.
		assertEquals("alice", profile.getStringExtra("ARG_USER_NAME"));
		assertEquals("17", profile.getStringExtra("ARG_USER_ID"));
		Screen.tap(activity, "People");
		started("People");
	}

	@Test
	public void signOutNoChangesNothingAndYesSignsOutEverywhere() throws Exception {
		MainActivity activity = launch("alice", "wonderland");
		// The prompt's negative button (No) must leave the card and the server's signed-in set
		// unchanged.
		Screen.tap(activity, "Sign out");
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Screen.settle();
		assertEquals("[alice, Messages, Profile, Sign out]", account(activity));
		assertTrue(server.signedIn.contains("alice"));
		Screen.tap(activity, "Sign out");
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screen.settle();
		assertEquals("[Account, Sign in, Sign up]", account(activity));
		assertFalse(server.signedIn.contains("alice"));
		assertNull(app.credentialStore.getUserName(session));
		assertNull(app.forumService.userName);
	}

	@Test
	public void signOutInAnotherHostReloadsTheCards() throws Exception {
		app.credentialStore.setUserName(session, "alice");
		app.credentialStore.setPassword(session, "wonderland");
		// Hosts the fragment in a plain AppCompatActivity, which has no refresh method of its own,
		// and still expects the guest card after Yes.
		AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		ForumAccountFragment fragment = new ForumAccountFragment();
		Bundle args = new Bundle();
		args.putLong("ARG_MODULE_ID", app.config.forumModuleId);
		fragment.setArguments(args);
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		Screen.settle();
		Screen.tap(activity, "Sign out");
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screen.settle();
		assertEquals("[Account, Sign in, Sign up]", account(activity));
	}

	@Test
	public void refreshRebuildsCardsUnlessALoadIsRunning() throws Exception {
		MainActivity activity = launch(null, null);
		// allowPeople "1" shows People to a guest, and allowSignUp "0" drops the Sign up row.
		session.forumConfig.allowPeople = "1";
		session.forumConfig.allowSignUp = "0";
		refresh(activity);
		assertEquals("[Account, Sign in]", account(activity));
		assertEquals("[Forum, People, Statistics]", forum(activity));
		// Reads the fragment's private loadTask by reflection, to check that a second refresh does
		// not replace a load that is still queued.
		Field loadTask = ForumAccountFragment.class.getDeclaredField("loadTask");
		loadTask.setAccessible(true);
		ForumAccountFragment fragment = fragment(activity);
		// The gate keeps the first refresh's task queued, so the second click lands while that
		// load is still unfinished.
		CountDownLatch gate = Screen.hold();
		shadowOf(activity).clickMenuItem(R.id.menu_refresh);
		Object running = loadTask.get(fragment);
		shadowOf(activity).clickMenuItem(R.id.menu_refresh);
		gate.countDown();
		// The same task object means the second click started no new load.
		assertSame(running, loadTask.get(fragment));
		Screen.settle();
	}

	@Test
	public void searchSubmitStartsSearchAndCollapses() throws Exception {
		MainActivity activity = launch(null, null);
		MenuItem search = shadowOf(activity).getOptionsMenu().findItem(R.id.menu_search);
		assertTrue(search.isVisible());
		// The default action bar colour gives white icons for refresh and search.
		assertEquals(R.drawable.ic_refresh_white_24dp, icon(activity, R.id.menu_refresh));
		assertEquals(R.drawable.ic_search_white_24dp, icon(activity, R.id.menu_search));
		search.expandActionView();
		((SearchView) search.getActionView()).setQuery("cats", true);
		assertEquals("cats", started("Search").getStringExtra("ARG_SEARCH_QUERY"));
		assertFalse(search.isActionViewExpanded());
	}

	@Test
	public void searchMenuFollowsSessionAndActionBarColour() throws Exception {
		// White has brightness (255·299 + 255·587 + 255·114) / 1000 = 255, not below 128, so the
		// icons are black, matching ColorUtils.getContrastColor.
		app.config.theme.ActionBarBgColor = "#FFFFFF";
		MainActivity activity = launch(null, null);
		assertEquals(R.drawable.ic_refresh_black_24dp, icon(activity, R.id.menu_refresh));
		assertEquals(R.drawable.ic_search_black_24dp, icon(activity, R.id.menu_search));
		// An unparseable colour is logged as an IllegalArgumentException, and the icons fall back
		// to white.
		app.config.theme.ActionBarBgColor = "not a colour";
		activity.refresh();
		Screen.settle();
		assertTrue(logged(IllegalArgumentException.class));
		assertEquals(R.drawable.ic_refresh_white_24dp, icon(activity, R.id.menu_refresh));
		// Without guestSearch, a guest gets no search item.
		session.forumConfig.guestSearch = false;
		activity.refresh();
		Screen.settle();
		assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_search).isVisible());
	}

	@Test
	public void result111ReloadsTheCards() throws Exception {
		MainActivity activity = launch(null, null);
		// Credentials are set on the service only, not in the credential store.
		app.forumService.setCredentials("alice", "wonderland");
		// Request code 3 does not reload the cards, so the guest card stays.
		fragment(activity).onActivityResult(3, 0, null);
		Screen.settle();
		assertEquals("[Account, Sign in, Sign up]", account(activity));
		// Request code 111 reloads the cards, signing in with the service's credentials, so
		// alice's card appears.
		fragment(activity).onActivityResult(111, 0, null);
		Screen.settle();
		assertEquals("[alice, Messages, Profile, Sign out]", account(activity));
	}
}
