/*
 * Payload for one toast: message, type and display time in milliseconds.
 */
package llc.itdev.incy.touchscroll

data class ToastData(
    val message: String,
    val type: ToastType,
    val durationMs: Long
)
