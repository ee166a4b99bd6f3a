/*
 * Renders a Compose scene offscreen and feeds it timed synthetic touch events. A quick upward drag
 * must keep scrolling after release, and a new press must hold the content still.
 */
package llc.itdev.incy.touchscroll

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.unit.dp
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class TouchScrollTest {
    @Test
    fun touchDuringFlingStopsIt() {
        lateinit var state: ScrollState
        // The 5000 dp spacer inside a 100-pixel scene leaves plenty of room to scroll.
        val scene = ImageComposeScene(100, 100) {
            state = rememberScrollState()
            // The column's own scrolling is off, so only touchScroll moves it.
            Column(Modifier.fillMaxSize().touchScroll(state).verticalScroll(state, enabled = false)) { Spacer(Modifier.height(5000.dp)) }
        }
        try {
            var time = 0L
            // Each frame advances the shared clock by 16 ms; render takes nanoseconds, so
            // animations run on the same time as the event timestamps.
            fun frame() { time += 16; scene.render(time * 1_000_000) }
            // A frame follows every event so it is handled before the next one.
            fun touch(type: PointerEventType, y: Float) {
                scene.sendPointerEvent(type, Offset(50f, y), timeMillis = time, type = PointerType.Touch)
                frame()
            }
            frame()
            touch(PointerEventType.Press, 90f)
            // The finger moves up 70 px in 20 px steps, one frame apart, which scrolls forward and
            // gives a velocity to fling with.
            listOf(80f, 60f, 40f, 20f).forEach { touch(PointerEventType.Move, it) }
            touch(PointerEventType.Release, 20f)
            repeat(5) { frame() }
            val flung = state.value
            // Five idle frames after release let the fling run before the position is read.
            assertTrue(flung > 60, "fling moved to $flung")
            touch(PointerEventType.Press, 50f)
            val held = state.value
            // Twenty frames with the finger held must leave the value unchanged, which shows the
            // press stopped the fling.
            repeat(20) { frame() }
            assertEquals(held, state.value)
            touch(PointerEventType.Release, 50f)
        } finally {
            // Closing the scene in finally releases it even when an assertion fails.
            scene.close()
        }
    }
}
