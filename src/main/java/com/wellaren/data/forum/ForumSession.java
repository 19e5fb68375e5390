/*
 * Holds one forum module's state: its fixed id and base URL, plus the config and user that
 * ForumService fills in. Every feature check returns false while the config is null, so the screen
 * treats a forum whose config is not yet loaded as having every feature off.
 */
package com.wellaren.data.forum;

/**
 * One forum module: the forum's config once loaded, and the signed-in user once loaded.
 */
public class ForumSession {

	public final long moduleId;
	public final String url;
	/**
	 * Null until ForumService.loadForumConfig succeeds.
	 */
	public ForumConfig forumConfig;
	/**
	 * Null for a guest or after a refused sign-in; set by ForumService.loadUser.
	 */
	public User user;

	public ForumSession(long moduleId, String url) {
		this.moduleId = moduleId;
		this.url = url;
	}

	/**
	 * Signed in means a User object is present, even one whose fields are empty.
	 */
	public boolean isSignedIn() {
		return user != null;
	}

	public boolean isGuestSearchEnabled() {
		return forumConfig != null && forumConfig.guestSearch;
	}

	public boolean isPrivateMessageEnabled() {
		return forumConfig != null && forumConfig.privateMessages;
	}

	public boolean isConversationEnabled() {
		return forumConfig != null && forumConfig.conversations;
	}

	public boolean isRestricted() {
		return forumConfig != null && forumConfig.restricted;
	}

	/**
	 * allowSignUp and allowPeople stay as the server's strings, for example "1" or "0", or null
	 * when absent.
	 */
	public static class ForumConfig {
		public String allowSignUp;
		public String allowPeople;
		public boolean guestSearch;
		public boolean privateMessages;
		public boolean conversations;
		public boolean restricted;
	}

	public static class User {
		public String userName;
		public String userId;
		public String avatarUrl;
	}
}
