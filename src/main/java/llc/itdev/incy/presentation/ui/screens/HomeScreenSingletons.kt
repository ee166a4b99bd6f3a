/*
 * Holds icon and spacer composable lambdas as values on a single object, so each lambda is built
 * once and every caller gets the same instance. Because the reference stays the same, Compose sees
 * an equal argument on each recomposition wherever one of these is passed. The values share no
 * state and can be read in any order.
 */
package llc.itdev.incy.presentation.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Shared composable lambdas used by the home screen
object HomeScreenSingletons {
    /**
     * Every icon here passes a null contentDescription, so it gets no accessibility label. The
     * settings, copy, QR code, speed and description icons use 18 dp.
     */
    val settingsIconLambda: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Settings,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
    }
    
    val copyIconLambda: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.ContentCopy,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
    }
    
    val qrCodeIconLambda: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.QrCode2,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
    }
    
    /**
     * The LazyItemScope parameter is never used. Kotlin lets a function value with a plain first
     * parameter stand in for one with that receiver, so this fits as LazyListScope.item content.
     * It adds a 12 dp vertical gap.
     */
    val lazySpacer12Lambda: @Composable (LazyItemScope) -> Unit = {
        Spacer(modifier = Modifier.height(12.dp))
    }
    
    /**
     * Same shape as the 12 dp spacer, but the gap here is 20 dp.
     */
    val lazySpacer20Lambda: @Composable (LazyItemScope) -> Unit = {
        Spacer(modifier = Modifier.height(20.dp))
    }
    
    /**
     * The arrow and schedule icons use a smaller 12 dp size than the 18 dp icons above.
     */
    val arrowUpIconLambda: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.ArrowUpward,
            contentDescription = null,
            modifier = Modifier.size(12.dp)
        )
    }
    
    val scheduleIconLambda: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Schedule,
            contentDescription = null,
            modifier = Modifier.size(12.dp)
        )
    }
    
    val arrowDownIconLambda: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.ArrowDownward,
            contentDescription = null,
            modifier = Modifier.size(12.dp)
        )
    }
    
    val speedIconLambda: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Speed,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
    }
    
    val descriptionIconLambda: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Description,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
    }
    
    /**
     * Emits nothing, so a slot that requires a composable can be filled without drawing any
     * content.
     */
    val placeholderLambda: @Composable () -> Unit = {}
}
