package logging

/** The app's log: one line per message, written to stderr. */
object Logger {
    fun info(tag: String, message: String) = log("I", tag, message)

    fun warn(tag: String, message: String) = log("W", tag, message)

    fun debug(tag: String, message: String) = log("D", tag, message)

    fun flush() = System.err.flush()

    private fun log(level: String, tag: String, message: String) {
        System.err.println("$level/$tag: $message")
    }
}
