/*
 * Empty activity that unmapped jump types fall back to.
 */
package com.talmemex.effective.index.ui;

import android.app.Activity;

public class MainActivity extends Activity {
}
