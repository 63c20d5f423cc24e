package app.subscription.ui

import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import routing.AppInfoItem

/** Kind 3: an installed application as the routing app picker lists it. */
class AppInfoMapper(private val pm: PackageManager, private val kind: Int) : (ApplicationInfo) -> AppInfoItem {
    override fun invoke(app: ApplicationInfo): AppInfoItem =
        AppInfoItem(pm.getApplicationLabel(app).toString(), app.packageName, app.flags and ApplicationInfo.FLAG_SYSTEM != 0)
}
