package com.wellaren;

import com.facebook.soloader.SoLoader;
import com.wellaren.context.ApplicationContext;

/**
 * Stand-in for the app under Robolectric: puts SoLoader in test mode (the JVM has no native
 * library folder) before the app's own start, which initializes Fresco.
 */
public class TestApplicationContext extends ApplicationContext {

	@Override
	public void onCreate() {
		SoLoader.setInTestMode();
		super.onCreate();
	}
}
