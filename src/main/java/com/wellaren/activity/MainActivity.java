package com.wellaren.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.wellaren.context.ApplicationContext;
import com.wellaren.forum.account.ForumAccountFragment;

/**
 * The start: shows the account screen of the forum module in the app's settings.
 */
public class MainActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			refresh();
		}
	}

	/**
	 * Puts a new account screen in place of the old one, built from the session's current state.
	 */
	public void refresh() {
		ForumAccountFragment fragment = new ForumAccountFragment();
		Bundle args = new Bundle();
		args.putLong("ARG_MODULE_ID", ((ApplicationContext) getApplication()).config.forumModuleId);
		fragment.setArguments(args);
		getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
	}
}
