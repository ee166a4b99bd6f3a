/*
 * Builds one annotated line for a VLESS config: the name in its status color, then optional
 * transport, security and JSON segments, each after a separator. Transport and security appear
 * only without a detailsOverride, while the JSON tag depends only on jsonConfig. Text longer than
 * one row ends in an ellipsis.
 */
package llc.itdev.incy.touchscroll

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.presentation.theme.AppColors
import llc.itdev.incy.presentation.theme.LocalAppColors

/**
 * Single-line summary of a config as colored segments: name, transport, security and a JSON tag.
 */
@Composable
fun ServerDetailsText(
    config: VLESSConfig,
    modifier: Modifier = Modifier,
    fontSize: TextUnit = 10.sp,
) {
    val colors = LocalAppColors.current
    val line = buildAnnotatedString {
        withStyle(SpanStyle(color = config.status.color)) {
            append(config.displayName)
        }

        // Any non-blank detailsOverride hides both the transport and the security segments.
        val isCompatible = config.detailsOverride.isNullOrBlank()
        if (isCompatible) {
            if (!config.network.isNullOrBlank()) {
                appendStyledSegment(this, colors, config.network.uppercase(), colors.primaryColor)
            }
            val security = config.security
            // Security "none" is omitted in any case, so "tls" shows as "TLS" in standardColor and
            // "Reality" as "REALITY" in realityColor.
            if (!security.isNullOrBlank() && !security.equals("none", ignoreCase = true)) {
                val sColor =
                    if (security.equals("reality", ignoreCase = true)) colors.realityColor
                    else colors.standardColor
                appendStyledSegment(this, colors, security.uppercase(), sColor)
            }
        }

        config.jsonConfig?.let {
            appendStyledSegment(this, colors, "JSON", colors.jsonColor)
        }
    }
    // Line height is 1.4 times the font size, so it is 14sp at the default 10sp.
    val lh = fontSize * 1.4f
    Text(
        text = line,
        modifier = modifier,
        fontSize = fontSize,
        lineHeight = lh,
        overflow = TextOverflow.Ellipsis,
        softWrap = false,
        maxLines = 1,
    )
}

/**
 * Puts a " · " separator in the primary color before the colored text, so every segment after the
 * name is delimited.
 */
private fun appendStyledSegment(builder: AnnotatedString.Builder, colors: AppColors, text: String, colorVal: Color) {
    builder.withStyle(SpanStyle(color = colors.primaryColor)) {
        append(" · ")
    }
    builder.withStyle(SpanStyle(color = colorVal)) {
        append(text)
    }
}
