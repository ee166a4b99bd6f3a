package llc.itdev.incy.presentation.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Seven separate but identical 20 dp spacers for lazy list items; changing one height affects only
 * the places that use that one.
 */
object SettingsSpacers {
    /**
     * Held as object vals, so every use gets the same lambda instance rather than a new one.
     */
    val spacerLambda1: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(20.dp)) }
    val spacerLambda2: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(20.dp)) }
    val spacerLambda3: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(20.dp)) }
    val spacerLambda4: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(20.dp)) }
    val spacerLambda5: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(20.dp)) }
    val spacerLambda6: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(20.dp)) }
    val spacerLambda7: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(20.dp)) }
}
