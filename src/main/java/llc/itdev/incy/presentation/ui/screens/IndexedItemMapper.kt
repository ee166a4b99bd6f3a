package llc.itdev.incy.presentation.ui.screens

// Maps a lazy-list index to the transformed item at that position.
class IndexedItemMapper(
    private val transform: (Any?) -> Any?,
    private val items: List<Any?>
) : (Any?) -> Any? {
    /**
     * Throws unless index is a Number within the bounds of items.
     */
    override fun invoke(index: Any?): Any? = transform(items[(index as Number).toInt()])
}
