package llc.itdev.incy.presentation.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The 20 dp spacer between the settings page's lazy list items.
 */
object SettingsSpacers {
    /**
     * Held as an object val, so every use gets the same lambda instance rather than a new one.
     */
    val spacerLambda: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(20.dp)) }
}
