package androidx.appcompat.app;

import android.app.Activity;

/**
 * Stand-in for the app's base activity {@code d_2}, a class that no package registry serves.
 * The screens that extend it use only what {@link Activity} gives them.
 */
public class d_2 extends Activity {
}
