/*
 * Stand-in for the card library's Card (the library is not served): a card that keeps the
 * context it was made with.
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;

public class Card {

	protected Context mContext;

	public Card(Context context) {
		mContext = context;
	}
}
