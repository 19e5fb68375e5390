/*
 * Stand-in for the card library's CardWithList (the library is not served): a card with a header
 * and a list of children, each shown by CardViewNative as a row of getChildLayoutId() filled by
 * setupChildView(ListObject, View).
 */
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.View;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;

import java.util.List;

public abstract class CardWithList extends Card {

	public CardHeader mCardHeader;
	public List<ListObject> mChildren;
	public boolean mUseEmptyView = true;

	public CardWithList(Context context) {
		super(context);
	}

	public void init() {
		mCardHeader = initCardHeader();
		initCard();
		mChildren = initChildren();
	}

	protected abstract CardHeader initCardHeader();

	protected abstract void initCard();

	protected abstract List<ListObject> initChildren();

	public abstract int getChildLayoutId();

	/** Fills the inflated row view for one child. */
	public abstract View setupChildView(ListObject object, View view);

	/** Whether an empty list shows an empty view; the cards here switch it off. */
	public void setUseEmptyView(boolean useEmptyView) {
		mUseEmptyView = useEmptyView;
	}

	public interface ListObject {
		OnItemClickListener getOnItemClickListener();
	}

	public interface OnItemClickListener {
		void onItemClick(ListObject object);
	}

	public static class DefaultListObject implements ListObject {

		private OnItemClickListener mOnItemClickListener;

		public DefaultListObject(Card parentCard) {
		}

		public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
			mOnItemClickListener = onItemClickListener;
		}

		@Override
		public OnItemClickListener getOnItemClickListener() {
			return mOnItemClickListener;
		}
	}
}
