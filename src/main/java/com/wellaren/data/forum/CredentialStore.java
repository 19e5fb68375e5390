/*
 * Stores per-module forum credentials in the private "forum_credentials" preferences file, keyed
 * by the session's module id. Writes go through apply(), so reads see the new value at once while
 * the disk write happens later. The tests read this store after a sign-out to check that it was
 * cleared.
 */
package com.wellaren.data.forum;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the user name and password of each forum module in SharedPreferences.
 */
public class CredentialStore {

	private final SharedPreferences preferences;

	public CredentialStore(Context context) {
		// MODE_PRIVATE keeps the file readable only by this app's user id.
		preferences = context.getSharedPreferences("forum_credentials", Context.MODE_PRIVATE);
	}

	public String getUserName(ForumSession session) {
		// The key is "userName." plus the module id, so module 5 reads "userName.5"; an absent key
		// gives null.
		return preferences.getString("userName." + session.moduleId, null);
	}

	public String getPassword(ForumSession session) {
		return preferences.getString("password." + session.moduleId, null);
	}

	public void setUserName(ForumSession session, String userName) {
		// A null userName removes the key, which is how a sign-out clears it.
		preferences.edit().putString("userName." + session.moduleId, userName).apply();
	}

	public void setPassword(ForumSession session, String password) {
		preferences.edit().putString("password." + session.moduleId, password).apply();
	}
}
