/*
 * Holds the current toast in one Compose state. Each show call replaces it with a new ToastData
 * that lasts 4000 ms, so a newer toast overwrites an older one.
 */
package llc.itdev.incy.touchscroll

import androidx.compose.runtime.mutableStateOf

object ToastManager {
    val toastState = mutableStateOf<ToastData?>(null)

    private fun show(message: String, type: ToastType, durationMs: Long = 4000) {
        toastState.value = ToastData(message, type, durationMs)
    }

    fun showSuccess(message: String) {
        show(message, ToastType.SUCCESS)
    }

    fun showError(message: String) {
        show(message, ToastType.ERROR)
    }

    fun showInfo(message: String) {
        show(message, ToastType.INFO)
    }
}
