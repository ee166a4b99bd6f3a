/*
 * Waits three seconds, then publishes an empty message. Cancelling the coroutine during the delay
 * skips the clear.
 */
package llc.itdev.incy.presentation.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal class ClearMessageCoroutine(private val message: MutableState<String>) {

    suspend operator fun invoke() {
        delay(3000)
        publishDialogMessage(message, "")
    }

}
