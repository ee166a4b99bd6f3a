/*
 * A fixed palette for the server details and the app rows, handed to the UI through a composition
 * local whose default is an AppColors built with these values.
 */
package llc.itdev.incy.presentation.theme

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/** Colours of the server details and the app rows. */
data class AppColors(
    val primaryColor: Color = Color(0xFF3E63DD),
    val realityColor: Color = Color(0xFF8E4EC6),
    val standardColor: Color = Color(0xFF12A594),
    val jsonColor: Color = Color(0xFFF76B15),
    val textColor: Color = Color(0xFF1C2024),
    val secondaryTextColor: Color = Color(0xFF60646C),
    val runningColor: Color = Color(0xFF30A46C),
)

/**
 * Readers get the default AppColors when no provider is set, and replacing the provided value
 * recomposes the whole subtree below it.
 */
val LocalAppColors = staticCompositionLocalOf { AppColors() }
