/*
 * Empty activity that jump links of type 29 resolve to.
 */
package com.talmemex.effective.user.ui;

import android.app.Activity;

public class LoginActivity extends Activity {
}
