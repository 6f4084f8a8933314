/*
 * Stand-in for FragmentCompat of the Android support library v13, which no registry serves.
 * It holds the one method the app calls and hands it on to the framework Fragment.
 */
package android.support.v13.app;

import android.app.Fragment;

public class FragmentCompat {

    public static void requestPermissions(Fragment fragment, String[] permissions, int requestCode) {
        fragment.requestPermissions(permissions, requestCode);
    }
}
