// Stand-in for activity-compose's ActivityResultLauncherHolder (activity-compose 1.9.3, internal): the
// launcher registered for a key.
package app.navigation

import androidx.activity.result.ActivityResultLauncher

class LauncherHolder {
    var launcher: ActivityResultLauncher<Any?>? = null
}
