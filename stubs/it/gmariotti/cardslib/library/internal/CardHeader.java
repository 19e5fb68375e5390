/*
 * Stand-in for the card library's CardHeader (the library is not served): a title and the layout
 * that CardViewNative inflates for the header, filled by setupInnerViewElements(View).
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;

public class CardHeader {

	public String mTitle;
	public final int mInnerLayout;

	public CardHeader(Context context, int innerLayout) {
		mInnerLayout = innerLayout;
	}

	/** Fills the inflated header view. */
	public void setupInnerViewElements(View view) {
	}
}
