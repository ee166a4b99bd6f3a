/*
 * Turns each installed-app registry entry into an AppInfo with pid -1, which marks it as not
 * running, and hands the list to setApps.
 */
package llc.itdev.incy.presentation.ui.screens

import androidx.compose.runtime.MutableState
import llc.itdev.incy.platform.AppInfo
import llc.itdev.incy.platform.AppRegistry

internal class LoadInstalledAppsCoroutine(
    private val state: MutableState<List<AppInfo>>
) {
    /**
     * This is not a suspend function, so the registry is read on whatever thread calls it.
     */
    operator fun invoke() {
        setApps(
            state = state,
            result = AppRegistry.installedApps.map { entry ->
                AppInfo(
                    pid = -1,
                    name = entry.name,
                    executablePath = entry.executablePath
                )
            }
        )
    }

}
