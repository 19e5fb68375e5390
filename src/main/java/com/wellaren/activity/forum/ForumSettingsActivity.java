/*
 * Declares a plain Activity subclass that adds no members of its own.
 */
package com.wellaren.activity.forum;

import android.app.Activity;

public class ForumSettingsActivity extends Activity {
}
