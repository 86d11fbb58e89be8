// Stand-in for RongCloud IMKit's io.rong.imkit.MainActivity: only the type is needed (MyApplication
// tests instanceof against it).
package io.rong.imkit;

import android.app.Activity;

public class MainActivity extends Activity {
}
