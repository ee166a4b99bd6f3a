/*
 * Toggles one app's executable path in the selection and sends the resulting list to the listener.
 */
package llc.itdev.incy.presentation.ui.screens

import androidx.compose.runtime.State
import llc.itdev.incy.platform.AppInfo
import llc.itdev.incy.ping.SelectionListener

internal class AppToggleAction(
    private val selected: Boolean,
    private val app: AppInfo,
    private val listener: SelectionListener,
    private val selectedPaths: State<List<String>>
): () -> Unit {
    override fun invoke() {
        listener.onSelectionChanged(
            result = if (selected) {
                getSelectedPaths(selectedPaths) - app.executablePath
            } else {
                getSelectedPaths(selectedPaths) + app.executablePath
            }
        )
    }
}
