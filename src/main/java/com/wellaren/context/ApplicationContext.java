/*
 * Reads settings.properties from the assets once, at process start, and fills Config from its
 * theme and forum keys. It then creates the one ForumService and CredentialStore that other code
 * reaches by casting getApplication(). Fresco is initialised last, after these objects exist.
 */
package com.wellaren.context;

import android.app.Application;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.wellaren.data.forum.CredentialStore;
import com.wellaren.data.forum.ForumService;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The app: reads its settings from assets/settings.properties and holds the forum service and the
 * credential store.
 */
public class ApplicationContext extends Application {

	public Config config;
	public ForumService forumService;
	public CredentialStore credentialStore;

	@Override
	public void onCreate() {
		super.onCreate();
		Properties settings = new Properties();
		try {
			InputStream in = getAssets().open("settings.properties");
			settings.load(in);
			in.close();
		}
		catch (IOException e) {
			// Without the settings file there is no module id or forum URL, so start-up fails at
			// once.
			throw new IllegalStateException("settings.properties can't be read", e);
		}
		config = new Config();
		config.theme.PrimaryBgColor = settings.getProperty("theme.PrimaryBgColor");
		config.theme.ActionBarBgColor = settings.getProperty("theme.ActionBarBgColor");
		// A missing forum.moduleId gives null here, which makes parseLong throw
		// NumberFormatException.
		config.forumModuleId = Long.parseLong(settings.getProperty("forum.moduleId"));
		// The service only knows this one module, so getSession with any other id returns null.
		forumService = new ForumService(config.forumModuleId, settings.getProperty("forum.url"));
		credentialStore = new CredentialStore(this);
		Fresco.initialize(this);
	}

	public static class Config {
		public Theme theme = new Theme();
		public long forumModuleId;
	}

	public static class Theme {
		public String PrimaryBgColor;
		public String ActionBarBgColor;
	}
}
