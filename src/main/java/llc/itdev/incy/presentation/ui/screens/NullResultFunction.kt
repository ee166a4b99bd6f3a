/*
 * Ignores its single argument and always returns null.
 */
package llc.itdev.incy.presentation.ui.screens

object NullResultFunction : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
