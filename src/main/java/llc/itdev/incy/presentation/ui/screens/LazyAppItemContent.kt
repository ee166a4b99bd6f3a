/*
 * Renders one row of a lazy app list. It looks up the app by index, works out whether its
 * executable path is selected and whether it is running, and passes both to renderProcessRow with
 * a remembered toggle action.
 */
package llc.itdev.incy.presentation.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import llc.itdev.incy.presentation.theme.AppColors
import llc.itdev.incy.ping.SelectionListener
import llc.itdev.incy.platform.AppInfo

class LazyAppItemContent(
    private val items: List<AppInfo>,
    private val colors: AppColors,
    private val selectedPaths: State<List<String>>,
    private val listener: SelectionListener
): @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val app = items[index]
        val selected = getSelectedPaths(selectedPaths).contains(app.executablePath)
        // Apps built from the registry carry pid -1, so they show as not running.
        val isRunning = app.pid > 0

        // Keyed on selected, so the action's captured flag is rebuilt whenever the selection state
        // of this row flips.
        val onToggle = remember(
            selected,
            app,
            selectedPaths,
            listener
        ) {
            AppToggleAction(
                selected,
                app,
                listener,
                selectedPaths
            )
        }

        renderProcessRow(
            app = app,
            checked = selected,
            isRunning = isRunning,
            colors = colors,
            onToggle = onToggle
        )
    }
}
