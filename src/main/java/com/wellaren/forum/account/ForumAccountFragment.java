/*
 * Shows a forum module's account screen as two cards: one whose rows depend on whether the session
 * is signed in, and one with forum links. Once the activity exists, the fragment looks up the
 * session for the module id argument, hides both card views and starts AccountLoadTask. That task
 * loads the forum config and the user in the background when the session lacks them, then builds
 * fresh cards and fades out the progress bar. The refresh item, a result with request code 111 and
 * a confirmed sign-out each rerun the load. Rows and search submissions start other forum
 * activities, passing the module id as an extra.
 */
package com.wellaren.forum.account;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumConversationActivity;
import com.wellaren.activity.forum.ForumMessageActivity;
import com.wellaren.activity.forum.ForumPeopleActivity;
import com.wellaren.activity.forum.ForumProfileActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSettingsActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.activity.forum.ForumSignUpActivity;
import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.data.forum.ForumSession;
import com.wellaren.fragment.AppFragment;
import com.wellaren.task.BackgroundTask;
import com.wellaren.util.ColorUtils;
import com.wellaren.util.ErrorLogger;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.instalar.whatsapp.para.tablet.R;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.ArrayList;
import java.util.List;

/**
 * The inner cards and tasks read appContext, moduleId and account from the enclosing instance, so
 * they work only after onCreate and onActivityCreated have set those fields.
 */
public final class ForumAccountFragment extends AppFragment implements SearchView.OnCloseListener, SearchView.OnQueryTextListener {
	
	protected ApplicationContext appContext;
	protected long moduleId;
	protected MenuItem searchItem = null;
	private SearchView searchView;
	/**
	 * The session for moduleId is fetched once in onActivityCreated and read again by every card
	 * build, so the cards always reflect its state at the moment they are built.
	 */
	private ForumSession account;
	private CardViewNative accountCard;
	private CardViewNative forumCard;	
	/**
	 * This is the most recently started load; the refresh item checks its status so a tap during a
	 * load does not start a second one.
	 */
	private AccountLoadTask loadTask;
	
	public ForumAccountFragment() {
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this call, onCreateOptionsMenu would not be invoked and neither search nor
		// refresh would appear.
		setHasOptionsMenu(true);
		appContext = (ApplicationContext) this.getActivity().getApplicationContext();
	}

	@Override
	public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		View view = null;
		// Only the exact value DARK selects the dark layout; any other theme value gets the light
		// one.
		if (this.appContext.config.theme.PrimaryBgColor.equals("DARK")) {
			view = inflater.inflate(R.layout.forum_account_dark, null);
		}
		else {
			view = inflater.inflate(R.layout.forum_account_light, null);
		}
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The arguments bundle must be present; if the key is missing, getLong yields 0.
		moduleId = getArguments().getLong("ARG_MODULE_ID");
		account = appContext.forumService.getSession(moduleId);
		
		// The card views are found through the activity rather than this fragment's view, and stay
		// hidden until AccountLoadTask.onPostExecute has given them content.
		accountCard = this.getActivity().findViewById(R.id.card_account);
		accountCard.setVisibility(View.GONE);
		
		forumCard = this.getActivity().findViewById(R.id.card_forum);
		forumCard.setVisibility(View.GONE);
		
		loadTask = new AccountLoadTask();
		loadTask.execute();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.forum_browse_option_menu, menu);
		
		try {
			MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
			
			searchItem = menu.findItem(R.id.menu_search);
			// Search is shown only when guests may search or the user is signed in, and only
			// inside MainActivity; otherwise the item is hidden. Icons are chosen only in the
			// visible branch, so a hidden search leaves the refresh icon at its menu default.
			if ((account.isGuestSearchEnabled() || account.isSignedIn()) && (getActivity() instanceof MainActivity)) {
	    		searchItem.setVisible(true);
	    		
	    		searchView = (SearchView) searchItem.getActionView();
	    		// A failure while wiring the search view is logged, and the icon choice below
	    		// still runs.
	    		try {
	    			searchView.setIconifiedByDefault(true);
			    	
					// Set the searchable configuration
					SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
					if (searchManager != null)
					{
						// The searchable configuration comes from the host activity's component,
						// so the search view uses whatever that activity declares.
						SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());	          
						searchView.setSearchableInfo(info);
					}
					
					searchView.setOnQueryTextListener(this);
					searchView.setOnCloseListener(this);
	    		}
	    		catch (Exception e) {
	    			ErrorLogger.log(e);
	    		}
	    		
	    		// The contrast helper picks the foreground for the action bar colour; a white
	    		// answer selects white icons, and any other answer selects black ones. An
	    		// unparsable colour string throws, and the outer catch logs it.
	    		if (ColorUtils.getContrastColor(Color.parseColor(appContext.config.theme.ActionBarBgColor)) == Color.WHITE) {
	    			refreshItem.setIcon(R.drawable.ic_refresh_white_24dp);
					searchItem.setIcon(R.drawable.ic_search_white_24dp);
	    		}
	    		else {
	    			refreshItem.setIcon(R.drawable.ic_refresh_black_24dp);
					searchItem.setIcon(R.drawable.ic_search_black_24dp);
	    		}
	    	}
			else {
				searchItem.setVisible(false);
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_refresh: {
				// A new load starts only when none exists or the last one has finished. Either way
				// the item is still passed to super.
				if (loadTask == null || loadTask.status == BackgroundTask.Status.FINISHED) {
					loadTask = new AccountLoadTask();
					loadTask.execute();
				}
				break;
			}
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
    	// Only request code 111 triggers a reload; any other code is ignored here.
    	switch (requestCode) {
    	case 111: {
    		loadTask = new AccountLoadTask();
    		loadTask.execute();    		
    		break;
    	}
    	}
	}

	@Override
	public boolean onClose() {
		// Returning false leaves the SearchView's default close handling in place.
		return false;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Returning false lets the view handle typing itself; nothing happens per keystroke.
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Each submitted query opens the search activity with the module id and the query, then
		// collapses the action view back to its icon. Returning true tells the SearchView the
		// submit was handled, so it does not fire its own search intent.
		Intent intent = new Intent(appContext, ForumSearchActivity.class);
    	intent.putExtra("ARG_MODULE_ID", moduleId);
    	intent.putExtra("ARG_SEARCH_QUERY", query);
		appContext.startActivity(intent);
		searchItem.collapseActionView();
		
		return true;
	}
	
	/**
	 * A fresh instance is built by each load; its header and rows are computed from account at
	 * init time.
	 */
	public final class AccountCard extends CardWithList {
		private List<CardWithList.ListObject> cards;

		public AccountCard(Context context) {
			super(context);
		}

		@Override
		protected CardHeader initCardHeader() {
			AccountHeader header = new AccountHeader(mContext);		
			// A signed-in session with a non-empty user name gets that name as the title, plus the
			// avatar url. Every other case gets the generic title and no url, so the header shows
			// the default image for the theme.
			if (!account.isSignedIn() || TextUtils.isEmpty(account.user.userName)) {
				header.mTitle = getString(R.string.account);
			}
			else {
				header.mTitle = account.user.userName;
				header.avatarUrl = account.user.avatarUrl;
			}
			return header;
		}

		@Override
		protected void initCard() {
			setUseEmptyView(false);
		}
		
		@Override
		protected List<CardWithList.ListObject> initChildren() {
			// Rows are added in a fixed order. When signed out, the list is sign-in, then sign-up
			// if allowed. When signed in, it is messages and conversations when each is enabled,
			// then profile and sign-out. For example, a signed-in session with messages on and
			// conversations off yields messages, profile, sign out.
			cards = new ArrayList<CardWithList.ListObject>();
			
			if (!account.isSignedIn()) {
				AccountItem ai = new AccountItem(this);
				ai.label = getString(R.string.sign_in);
				ai.action = "SIGNIN";
				ai.iconRes = R.drawable.ic_person_grey600_18dp;
				cards.add(ai);
			}
			
			// allowSignUp is compared as text, so a null config, a null flag or any value other
			// than exactly 1 leaves the sign-up row out.
			if (!account.isSignedIn() && account.forumConfig != null
					&& account.forumConfig.allowSignUp != null && account.forumConfig.allowSignUp.equals("1")) {
				AccountItem ai = new AccountItem(this);
				ai.label = getString(R.string.sign_up);
				ai.action = "SIGNUP";
				ai.iconRes = R.drawable.ic_person_grey600_18dp;
				cards.add(ai);
			}
			
			if (account.isSignedIn() && account.isPrivateMessageEnabled()) {
				AccountItem ai = new AccountItem(this);
				ai.label = getString(R.string.messages);
				ai.action = "MESSAGE";
				ai.iconRes = R.drawable.ic_message_grey600_18dp;
				cards.add(ai);
			}
			
			if (account.isSignedIn() && account.isConversationEnabled()) {
				AccountItem ai = new AccountItem(this);
				ai.label = getString(R.string.conversations);
				ai.action = "CONVERSATION";
				ai.iconRes = R.drawable.ic_message_grey600_18dp;
				cards.add(ai);
			}
			
			if (account.isSignedIn()) {
				AccountItem ai = new AccountItem(this);
				ai.label = getString(R.string.profile);
				ai.action = "PROFILE";
				ai.iconRes = R.drawable.ic_account_circle_grey600_48dp;
				cards.add(ai);
			}
			
			if (account.isSignedIn()) {
				AccountItem ai = new AccountItem(this);
				ai.label = getString(R.string.sign_out);
				ai.action = "SIGNOUT";
				ai.iconRes = R.drawable.ic_person_grey600_18dp;
				cards.add(ai);
			}
			return cards;
		}

		@Override
		public int getChildLayoutId() {
			if (appContext.config.theme.PrimaryBgColor.equals("DARK")) {
				return R.layout.forum_account_cardwithlist_item_dark;
			}
			return R.layout.forum_account_cardwithlist_item_light;
		}

		@Override
		public View setupChildView(CardWithList.ListObject card, View view) {
			TextView labelView = view.findViewById(R.id.row_label);
			TextView valueView = view.findViewById(R.id.row_value);
			ImageView iconView = view.findViewById(R.id.icon);

			AccountItem ai = (AccountItem) card;
			labelView.setText(ai.label);
			valueView.setText(ai.value);
			iconView.setImageResource(ai.iconRes);	
			// Every icon gets the same tint at alpha 200 of 255, whatever the theme.
			iconView.setColorFilter(Color.argb(200, 60, 178, 239));
			return view;
		}

		/**
		 * avatarUrl is filled by initCardHeader only for a signed-in user with a name; otherwise
		 * it stays null.
		 */
		public class AccountHeader extends CardHeader {
			public String avatarUrl;
			
			public AccountHeader(Context context) {
				super(context, R.layout.forum_account_cardwithlist_header_main);
			}
            
            @Override
            public void setupInnerViewElements(View view) {
            	if (view == null)
            		return;
            	
            	SimpleDraweeView imageAvatarView = view.findViewById(R.id.card_header_ico);
            	if (imageAvatarView != null) {
            		try {
            		// An empty url selects the theme's default avatar drawable; otherwise the url
            		// is parsed and loaded. Passing the old controller lets Fresco reuse the
            		// view's previous one, and animations stay paused. A failure is logged and the
            		// title below is still set.
            		if (TextUtils.isEmpty(avatarUrl)) {
	    				if (appContext.config.theme.PrimaryBgColor.equals("DARK")) {
		    				DraweeController controller = Fresco.newDraweeControllerBuilder()
		    						.setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_dark).build())
		    						.setOldController(imageAvatarView.getController())
		    						.setAutoPlayAnimations(false)
		    						.build();
		    				imageAvatarView.setController(controller);
	    				}
	    				else {
		    				DraweeController controller = Fresco.newDraweeControllerBuilder()
		    						.setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_light).build())
		    						.setOldController(imageAvatarView.getController())
		    						.setAutoPlayAnimations(false)
		    						.build();
		    				imageAvatarView.setController(controller);
	    				}
	    			}
	    			else {
	    				DraweeController controller = Fresco.newDraweeControllerBuilder()
	    						.setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(avatarUrl)).build())
	    						.setOldController(imageAvatarView.getController())
	    						.setAutoPlayAnimations(false)
	    						.build();
	    				imageAvatarView.setController(controller);
	    			}
            		}
            		catch (Exception e) {
            			ErrorLogger.log(e);
            		}
            	}
            	
            	TextView titleTextView = view.findViewById(R.id.card_header_title);
            	if (titleTextView != null) {
            		titleTextView.setText(mTitle);

        			// The title colour follows the same DARK test as the layouts.
        			if (appContext.config.theme.PrimaryBgColor.equals("DARK")) {
        				titleTextView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
        			}
        			else {
        				titleTextView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
        			}
            	}
            }
        }
		
		public class AccountItem extends CardWithList.DefaultListObject {
			public String label;
			public String value;
			public int iconRes;
			public String action;
			
			/**
			 * Each row installs its own click listener, which dispatches on the clicked row's
			 * action string. An action matching none of the branches does nothing.
			 */
			public AccountItem(Card parentCard) {
				super(parentCard);
				
				this.setOnItemClickListener(new CardWithList.OnItemClickListener() {
					@Override
					public void onItemClick(CardWithList.ListObject card) {
						AccountItem ai = (AccountItem) card;
						
						if (ai.action.equals("MESSAGE")) {
							Intent intent = new Intent(appContext, ForumMessageActivity.class);
					    	intent.putExtra("ARG_MODULE_ID", moduleId);
							appContext.startActivity(intent);
						}
						else if (ai.action.equals("CONVERSATION")) {
							Intent intent = new Intent(appContext, ForumConversationActivity.class);
					    	intent.putExtra("ARG_MODULE_ID", moduleId);
							appContext.startActivity(intent);
						}
						else if (ai.action.equals("SETTINGS")) {
							Intent intent = new Intent(appContext, ForumSettingsActivity.class);
					    	intent.putExtra("ARG_MODULE_ID", moduleId);
							appContext.startActivity(intent);
						}
						else if (ai.action.equals("PEOPLE")) {
							Intent intent = new Intent(appContext, ForumPeopleActivity.class);
					    	intent.putExtra("ARG_MODULE_ID", moduleId);
							appContext.startActivity(intent);
						}
						else if (ai.action.equals("PROFILE")) {
							// The profile activity opens only while still signed in, and gets the
							// user name and id so it shows the current user's profile.
							if (account.isSignedIn()) {
								Intent intent = new Intent(appContext, ForumProfileActivity.class);
						    	intent.putExtra("ARG_MODULE_ID", moduleId);
						    	intent.putExtra("ARG_USER_NAME", account.user.userName);
						    	intent.putExtra("ARG_USER_ID", account.user.userId);
								appContext.startActivity(intent);
							}
						}
						else if (ai.action.equals("SIGNIN")) {
					    	Intent intent = new Intent(appContext, ForumSignInActivity.class);
					    	intent.putExtra("ARG_MODULE_ID", moduleId);
					    	// The sign-in and sign-up requests are started from the host activity,
					    	// so their results (codes 3 and 7) arrive at that activity's
					    	// onActivityResult.
					    	getActivity().startActivityForResult(intent, 3);
						}
						else if (ai.action.equals("SIGNUP")) {
							Intent intent = new Intent(appContext, ForumSignUpActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
					    	getActivity().startActivityForResult(intent, 7);
						}
						else if (ai.action.equals("SIGNOUT")) {
							 // A confirmation dialog guards sign-out; choosing no only dismisses
							 // it.
							 new AlertDialog.Builder(getActivity())
						        .setIcon(android.R.drawable.ic_dialog_alert)
						        .setMessage(getString(R.string.sign_out_prompt))
						        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() 
						        {
						            @Override
						            public void onClick(DialogInterface dialog, int which) {							                	
						                // Sign-out clears the in-memory user and the stored user
						                // name and password before the network sign-out task runs.
						                // A reload therefore cannot pick the old credentials back
						                // up. A MainActivity host is refreshed at once without
						                // waiting for that task, and any other host reloads the cards.
						                account.user = null;
						                appContext.credentialStore.setUserName(account, null);
						                appContext.credentialStore.setPassword(account, null);
						                new AccountSignOutTask().execute();
						                if (getActivity() instanceof MainActivity) {
						                	((MainActivity) getActivity()).refresh();
						                }
						                else {
						                	// This replaces loadTask even while a load is running,
						                	// unlike the refresh item, which waits for the last
						                	// load to finish.
						                	loadTask = new AccountLoadTask();
						                	loadTask.execute();
						                }
						            }
						        })
						        .setNegativeButton(getString(R.string.no), null)
						        .show();
						}
					}
				});
			}
		}
	}
	
	/**
	 * The second card is always titled forum and lists links that do not depend on the account
	 * rows above.
	 */
	public final class ForumLinksCard extends CardWithList {
		private List<CardWithList.ListObject> cards;

		public ForumLinksCard(Context context) {
			super(context);			
		}

		@Override
		protected CardHeader initCardHeader() {
			ForumLinksHeader header = new ForumLinksHeader(mContext);
			header.mTitle = getString(R.string.forum);
			return header;
		}

		@Override
		protected void initCard() {
			setUseEmptyView(false);
		}

		@Override
		protected List<CardWithList.ListObject> initChildren() {
			cards = new ArrayList<CardWithList.ListObject>();
			
			// People appears only when the config exists, the session is not restricted, and
			// either allowPeople is exactly the string 1 or the user is signed in. Statistics is
			// always added after it, so the list has one or two rows.
			if (account.forumConfig != null && !account.isRestricted()
					&& ((account.forumConfig.allowPeople != null && account.forumConfig.allowPeople.equals("1")) || account.isSignedIn())) {
				ForumLinkItem li = new ForumLinkItem(this);
				li.label = getString(R.string.people);
				li.action = "PEOPLE";
				li.iconRes = R.drawable.ic_group_grey600_48dp;
				cards.add(li);
			}
			
			ForumLinkItem li = new ForumLinkItem(this);
			li.label = getString(R.string.statistics);
			li.action = "STATISTICS";
			li.iconRes = R.drawable.ic_view_list_grey600_18dp;
			cards.add(li);

			return cards;
		}

		@Override
		public int getChildLayoutId() {
			if (appContext.config.theme.PrimaryBgColor.equals("DARK")) {
				return R.layout.forum_account_cardwithlist_item_dark;
			}
			return R.layout.forum_account_cardwithlist_item_light;
		}

		@Override
		public View setupChildView(CardWithList.ListObject card, View view) {
			TextView labelView = view.findViewById(R.id.row_label);
			TextView valueView = view.findViewById(R.id.row_value);
			ImageView iconView = view.findViewById(R.id.icon);

			ForumLinkItem li = (ForumLinkItem) card;
			labelView.setText(li.label);
			valueView.setText(li.value);
			iconView.setImageResource(li.iconRes);
			iconView.setColorFilter(Color.argb(200, 60, 178, 239));
			return view;
		}

		/**
		 * initCardHeader sets only the title, so avatarUrl stays null. Unlike the account header,
		 * an empty url hides the image view instead of showing a default.
		 */
		public class ForumLinksHeader extends CardHeader {
			public String avatarUrl;
			
			public ForumLinksHeader(Context context) {
				super(context, R.layout.forum_account_cardwithlist_header_main);
			}
            
            @Override
            public void setupInnerViewElements(View view) {
            	if (view == null)
            		return;
            	
            	SimpleDraweeView imageAvatarView = view.findViewById(R.id.card_header_ico);
            	if (imageAvatarView != null) {
            		if (TextUtils.isEmpty(avatarUrl)) {
	    				imageAvatarView.setVisibility(View.GONE);
	    			}
	    			else {
	    				try {
		    				DraweeController controller = Fresco.newDraweeControllerBuilder()
		    						.setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(avatarUrl)).build())
		    						.setOldController(imageAvatarView.getController())
		    						.setAutoPlayAnimations(false)
		    						.build();
		    				imageAvatarView.setController(controller);
	    				}
	    				catch (Exception e) {
	    					ErrorLogger.log(e);
	    				}
	    			}
            	}
            	
            	TextView titleTextView = view.findViewById(R.id.card_header_title);
            	if (titleTextView != null) {
            		titleTextView.setText(mTitle);

        			if (appContext.config.theme.PrimaryBgColor.equals("DARK")) {
        				titleTextView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
        			}
        			else {
        				titleTextView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
        			}
            	}
            }
        }
		
		public class ForumLinkItem extends CardWithList.DefaultListObject {
			public String label;
			public String value;
			public int iconRes;
			public String action;
			
			public ForumLinkItem(Card parentCard) {
				super(parentCard);
				
				// Only the STATISTICS and PEOPLE actions start anything; each opens its activity
				// with the module id.
				this.setOnItemClickListener(new CardWithList.OnItemClickListener() {
					@Override
					public void onItemClick(CardWithList.ListObject card) {
						ForumLinkItem li = (ForumLinkItem) card;
						
						if (li.action.equals("STATISTICS")) {
							Intent intent = new Intent(appContext, ForumStatisticsActivity.class);
					    	intent.putExtra("ARG_MODULE_ID", moduleId);
							appContext.startActivity(intent);
						}
						else if (li.action.equals("PEOPLE")) {
							Intent intent = new Intent(appContext, ForumPeopleActivity.class);
					    	intent.putExtra("ARG_MODULE_ID", moduleId);
							appContext.startActivity(intent);
						}
					}
				});
			}
		}
	}
	
	/**
	 * onPostExecute ignores the result of loadAccount, so a failed load still rebuilds both cards
	 * from whatever the session holds.
	 */
	private final class AccountLoadTask extends BackgroundTask {
		
		@Override
		protected void onPostExecute(Object result) {
			// The isAdded check stops getString and the card views from being used once the
			// fragment has been detached during the background work.
			if (isAdded()) {
				
				AccountCard newAccountCard = new AccountCard(appContext);
	    	    newAccountCard.init();
	            // A card view that has no card yet takes setCard; one that already shows a card
	            // from an earlier load takes replaceCard.
	            if (accountCard.getCard() == null) {
	                accountCard.setCard(newAccountCard);
	            } else {
	                accountCard.replaceCard(newAccountCard);
	            }
	            accountCard.setVisibility(View.VISIBLE);
	            
	            ForumLinksCard newForumCard = new ForumLinksCard(appContext);
	            newForumCard.init();
	            if (forumCard.getCard() == null) {
	                forumCard.setCard(newForumCard);
	            } else {
	                forumCard.replaceCard(newForumCard);
	            }
	            forumCard.setVisibility(View.VISIBLE);
	            
	            // Fade out the progress bar
	            try {
		            if (getView() != null) {
		                ProgressBar progressBar = getView().findViewById(R.id.progress);
		    			Animation fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
		    			// A view animation does not change visibility on its own, so the listener
		    			// sets the bar to GONE when the fade ends.
		    			fadeOutAnimation.setAnimationListener(new HideProgressListener(progressBar));
		    			progressBar.startAnimation(fadeOutAnimation);
		            }
	            }
	            catch (Exception e) {
	            	ErrorLogger.log(e);
	            }
			}
		}

		@Override
		protected Object doInBackground() {
			return loadAccount();
		}

		/**
		 * Config is loaded only when missing, and the user only when account.user is null, so a
		 * refresh while signed in does not refetch the user. Stored credentials are handed to the
		 * service only when it has none, which keeps credentials it already holds. Any exception
		 * is logged and gives false.
		 */
		private Boolean loadAccount() {
			try {
				if (account.forumConfig == null)
				{
					appContext.forumService.loadForumConfig(moduleId);
				}
				
				if (account.user == null)
				{
					if (!appContext.forumService.hasCredentials()) {
						String userName = appContext.credentialStore.getUserName(account);
						String userPassword = appContext.credentialStore.getPassword(account);
						appContext.forumService.setCredentials(userName, userPassword);
					}
    				appContext.forumService.loadUser(moduleId);
				}
				
				return true;
			}
			catch (Exception e) {
				ErrorLogger.log(e);
				return false;
			}
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPreExecute() {
			try {
				// If the fragment view does not exist yet, getView returns null; the exception
				// that follows is only logged, and the load goes on.
				ProgressBar progressBar = getView().findViewById(R.id.progress);
				progressBar.setVisibility(View.VISIBLE);
			}
			catch (Exception e)
			{
				ErrorLogger.log(e);
			}
		}

	}
	
	/**
	 * Run after the local credentials are cleared, this task calls the service's signOut for the
	 * module, then nulls the service's own user name and password fields.
	 */
	private final class AccountSignOutTask extends BackgroundTask {
		
		private boolean signedOut;

		@Override
		protected void onPostExecute(Object result) {
			try
			{
				isAdded();
			}
			catch (Exception e)
			{
				ErrorLogger.log(e);
			}
		}

		@Override
		protected Object doInBackground() {
			
			signedOut = appContext.forumService.signOut(moduleId);
			appContext.forumService.userName = null;
			appContext.forumService.password = null;
			
			return null;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPreExecute() {
		}

	}
	
	/**
	 * Keeps the bar to hide when the fade-out ends; the start and repeat callbacks need no action.
	 */
	final class HideProgressListener implements Animation.AnimationListener {
    	 private ProgressBar progressBar;
    	
    	public HideProgressListener(ProgressBar progressBar)
    	{
    		 this.progressBar = progressBar;	
    	}
    	
		@Override
		public void onAnimationEnd(Animation animation) {
			 progressBar.setVisibility(View.GONE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
	}
	
}
