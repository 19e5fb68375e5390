/*
 * Stand-in for the card library's CardViewNative (the library is not served): a vertical view
 * that shows a CardWithList as its inflated header and one inflated row per child, and calls the
 * child's listener when its row is tapped.
 */
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.prototypes.CardWithList;

public class CardViewNative extends LinearLayout {

	private Card mCard;

	public CardViewNative(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public Card getCard() {
		return mCard;
	}

	public void setCard(Card card) {
		mCard = card;
		removeAllViews();
		CardWithList list = (CardWithList) card;
		LayoutInflater inflater = LayoutInflater.from(getContext());
		View header = inflater.inflate(list.mCardHeader.mInnerLayout, this, false);
		list.mCardHeader.setupInnerViewElements(header);
		addView(header);
		for (final CardWithList.ListObject child : list.mChildren) {
			View row = list.setupChildView(child, inflater.inflate(list.getChildLayoutId(), this, false));
			row.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					child.getOnItemClickListener().onItemClick(child);
				}
			});
			addView(row);
		}
	}

	public void replaceCard(Card card) {
		setCard(card);
	}
}
