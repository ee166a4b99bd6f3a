/*
 * Small helpers that read and write Compose state holders for the settings page, plus a composable
 * row that draws one app. Readers of these states recompose when a setter stores a new value.
 * renderProcessRow takes all its data as arguments: the checked and running flags come from the
 * caller, and a tap only calls onToggle, so the caller must flip its own selection state.
 */
package llc.itdev.incy.presentation.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import llc.itdev.incy.platform.AppInfo
import llc.itdev.incy.presentation.strings.AppStrings
import llc.itdev.incy.presentation.theme.AppColors

/**
 * Reading value inside a composition subscribes that composition to later changes of the list.
 */
internal fun getSelectedPaths(state: State<List<String>>): List<String> = state.value

/** Shows text as the settings page's message; an empty text clears it. */
internal fun publishDialogMessage(message: MutableState<String>, text: String) {
    message.value = text
}

/**
 * The whole list is replaced. With the default structural equality policy, storing an equal list
 * does not cause recomposition.
 */
internal fun setApps(state: MutableState<List<AppInfo>>, result: List<AppInfo>) {
    state.value = result
}

/** One app: checkbox, name, path and a mark while it runs. */
@Composable
internal fun renderProcessRow(app: AppInfo, checked: Boolean, isRunning: Boolean, colors: AppColors, onToggle: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
        // The new checked value is dropped, so the caller decides the next state from its own
        // data.
        Checkbox(checked = checked, onCheckedChange = { onToggle() })
        // weight(1f) gives the texts the width the running mark leaves, so a long name or path is
        // cut with an ellipsis.
        Column(Modifier.weight(1f)) {
            Text(app.name, color = colors.textColor, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(app.executablePath, color = colors.secondaryTextColor, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // When the app is not running nothing is drawn here, and the text column takes the full
        // width.
        if (isRunning) Text(AppStrings.running, color = colors.runningColor, fontSize = 11.sp)
    }
}
