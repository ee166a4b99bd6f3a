package llc.itdev.incy.service

import logging.Logger

/** Logs how long each step of a named procedure took. */
class StepTracer(private val name: String) {
    private var last = System.nanoTime()

    fun step(label: String) {
        val now = System.nanoTime()
        Logger.debug("StepTracer", "$name: $label took ${(now - last) / 1_000_000} ms")
        last = now
    }
}
