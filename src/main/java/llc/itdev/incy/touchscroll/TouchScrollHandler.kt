/*
 * Turns touch drags into scrolling of a ScrollableState and ends them with an animated glide. Each
 * gesture starts at a touch down seen on the Initial pass. Movement along the chosen axis feeds a
 * velocity tracker and a signed running total. Once that total reaches touchSlop, every further
 * nonzero move goes to dispatchRawDelta and is consumed. On release the velocity launches
 * animateScrollBy in the shared scope, kept in flingJob so the next touch down cancels it.
 */
package llc.itdev.incy.touchscroll

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.ScrollableState
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.input.pointer.util.VelocityTracker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * Stateful pointer-input handler that observes touch events on the
 * Initial pass, dispatches `dispatchRawDelta` once past `touchSlop`,
 * and hands off the velocity at release to `animateScrollBy` for a
 * fling. Non-touch pointers are ignored.
 */
internal class TouchScrollHandler(
    private val scrollState: ScrollableState,
    private val orientation: Orientation,
    private val touchSlop: Float,
    private val scope: CoroutineScope,
) : PointerInputEventHandler {

    /** The running fling; a new touch stops it. */
    private var flingJob: Job? = null

    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            // requireUnconsumed = false lets a down that another handler has already consumed
            // still start tracking.
            val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
            // A mouse or stylus down ends this gesture before the cancel below, so a running fling
            // keeps going.
            if (down.type != PointerType.Touch) return@awaitEachGesture
            flingJob?.cancel()

            val tracker = VelocityTracker()
            tracker.addPosition(down.uptimeMillis, down.position)
            var totalDelta = 0f
            var dragging = false

            while (true) {
                val event = awaitPointerEvent(pass = PointerEventPass.Initial)
                // Only the first pointer is followed. The loop ends when it lifts or drops out of
                // the event.
                val change = event.changes.firstOrNull { it.id == down.id }

                if (change == null || !change.pressed) break

                val delta = if (orientation == Orientation.Vertical) {
                    change.positionChange().y
                } else {
                    change.positionChange().x
                }
                totalDelta += delta
                tracker.addPosition(change.uptimeMillis, change.position)

                // The total is signed, so jitter cancels out: with a slop of 8, moves of +5 then
                // -4 leave 1. Movement before the crossing frame is never dispatched.
                if (!dragging && abs(totalDelta) >= touchSlop) {
                    dragging = true
                }
                if (dragging && delta != 0f) {
                    // Apply each frame's delta directly.
                    scrollState.dispatchRawDelta(-delta)
                    change.consume()
                }
            }

            // A tap or small wiggle ends here with no scroll and no fling.
            if (!dragging) return@awaitEachGesture

            val velocity = tracker.calculateVelocity()
            val flingVelocity = if (orientation == Orientation.Vertical) velocity.y else velocity.x
            // Velocity is in pixels per second. An upward release at -2000 px/s gives value 500,
            // animated over 420 ms.
            if (abs(flingVelocity) > 50f) {
                flingJob = scope.launch {
                    scrollState.animateScrollBy(
                        value = -flingVelocity * 0.25f,
                        animationSpec = tween(durationMillis = 420, easing = FastOutSlowInEasing),
                    )
                }
            }
        }
    }
}
