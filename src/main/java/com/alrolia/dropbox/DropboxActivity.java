/*
 * An empty Activity subclass that adds no behaviour to Activity.
 */
package com.alrolia.dropbox;

import android.app.Activity;

public class DropboxActivity extends Activity {
}
