package com.sydaren.totonew;

import android.app.Activity;

/**
 * The app's main screen, opened by GCMActivity once its post has run and by a tapped notification.
 */
public class MainActivity extends Activity {
}
