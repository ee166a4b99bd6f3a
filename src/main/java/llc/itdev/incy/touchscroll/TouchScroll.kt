package llc.itdev.incy.touchscroll

import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.ScrollableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalViewConfiguration

/**
 * Touch-only scrolling:
 *
 * 1. **Pass = `Initial`:** events are observed on the Initial pass,
 *    before the child pointer-input scope sees the change.
 *
 * 2. **The down is not consumed:** the child detector still builds its
 *    own gesture state in parallel. Only moves after the gesture has
 *    turned into a scroll are consumed.
 *
 * 3. **Threshold-first:** the gesture is only treated as a scroll once
 *    the accumulated movement reaches `touchSlop`.
 */
public fun Modifier.touchScroll(
    state: ScrollableState,
    orientation: Orientation = Orientation.Vertical,
): Modifier = composed {
    // Fling animations launch in this scope so they outlive the gesture that started them and stop
    // when the modifier leaves composition.
    val scope = rememberCoroutineScope()
    // Slop is in pixels and follows the platform view configuration.
    val touchSlop = LocalViewConfiguration.current.touchSlop
    // The handler is remembered per (state, orientation, slop, scope).
    val handler = remember(state, orientation, touchSlop, scope) {
        TouchScrollHandler(state, orientation, touchSlop, scope)
    }
    // A new handler restarts the pointer-input coroutine, dropping any gesture in progress.
    pointerInput(state, orientation, handler)
}
