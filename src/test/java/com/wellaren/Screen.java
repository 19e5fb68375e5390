package com.wellaren;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.instalar.whatsapp.para.tablet.R;
import com.wellaren.task.BackgroundTask;

import it.gmariotti.cardslib.library.view.CardViewNative;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Reads and taps the account screen as a person would, for the start and the tests.
 */
final class Screen {

	private Screen() {
	}

	/** Waits until every background task so far has run and its result is shown. */
	static void settle() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		final boolean[] done = {false};
		new BackgroundTask() {
			@Override
			protected Object doInBackground() {
				return null;
			}

			@Override
			protected void onPostExecute(Object result) {
				done[0] = true;
			}
		}.execute();
		for (int i = 0; i < 1000 && !done[0]; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** Holds the shared background thread, and so every task after this, until the gate opens. */
	static CountDownLatch hold() {
		final CountDownLatch gate = new CountDownLatch(1);
		new BackgroundTask() {
			@Override
			protected Object doInBackground() {
				try {
					gate.await();
				}
				catch (InterruptedException e) {
					throw new IllegalStateException(e);
				}
				return null;
			}
		}.execute();
		return gate;
	}

	/** A card's title and row labels, or "hidden". */
	static List<String> card(Activity activity, int id) {
		CardViewNative card = activity.findViewById(id);
		List<String> texts = new ArrayList<String>();
		if (card.getVisibility() != View.VISIBLE) {
			texts.add("hidden");
			return texts;
		}
		for (int i = 0; i < card.getChildCount(); i++) {
			int label = i == 0 ? R.id.card_header_title : R.id.row_label;
			texts.add(((TextView) card.getChildAt(i).findViewById(label)).getText().toString());
		}
		return texts;
	}

	/** Taps the row with that label. */
	static void tap(Activity activity, String label) {
		for (int id : new int[] {R.id.card_account, R.id.card_forum}) {
			ViewGroup card = activity.findViewById(id);
			for (int i = 1; i < card.getChildCount(); i++) {
				if (((TextView) card.getChildAt(i).findViewById(R.id.row_label)).getText().toString().equals(label)) {
					card.getChildAt(i).performClick();
					return;
				}
			}
		}
		throw new AssertionError("no row " + label);
	}

	static String print(Activity activity) {
		MenuItem search = shadowOf(activity).getOptionsMenu().findItem(R.id.menu_search);
		return "Account card: " + card(activity, R.id.card_account) + "\nForum card: " + card(activity, R.id.card_forum)
				+ "\nMenu: Refresh" + (search.isVisible() ? ", Search" : "")
				+ "\nProgress bar shown: " + (activity.findViewById(R.id.progress).getVisibility() == View.VISIBLE);
	}
}
