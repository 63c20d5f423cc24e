/*
 * Reads the installed applications from the package manager, drops this app's own package, maps
 * each one through AppInfoMapper with kind 3, and sorts the results by label ignoring case.
 */
package routing

import android.content.pm.PackageManager
import app.subscription.ui.AppInfoMapper

suspend fun LoadInstalledAppsJob(viewModel: RoutingViewModel): List<AppInfoItem> {
    val pm = viewModel.context.packageManager
    val installedApps = pm.getInstalledApplications(PackageManager.GET_META_DATA)
    val selfPkg = viewModel.context.packageName
    return installedApps.asSequence()
        .filter({ app -> app.packageName != selfPkg })
        .map(AppInfoMapper(pm, 3))
        .sortedWith { first, second -> first.label.compareTo(second.label, ignoreCase = true) }
        .toList()
}
