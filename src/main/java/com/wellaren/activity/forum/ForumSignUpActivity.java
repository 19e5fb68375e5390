/*
 * Declares a plain Activity subclass; the Sign up row starts it for a result with request code 7.
 */
package com.wellaren.activity.forum;

import android.app.Activity;

public class ForumSignUpActivity extends Activity {
}
