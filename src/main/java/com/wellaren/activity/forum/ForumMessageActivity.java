/*
 * Declares a plain Activity subclass; the tests expect the Messages row to start it.
 */
package com.wellaren.activity.forum;

import android.app.Activity;

public class ForumMessageActivity extends Activity {
}
