package llc.itdev.incy.touchscroll

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

import java.awt.FileDialog
import java.awt.Frame
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.awt.image.BufferedImage
import java.io.File

import javax.imageio.ImageIO

import llc.itdev.incy.data.security.crypto.Decryptor
import llc.itdev.incy.domain.model.Subscription

object ShareUtils {

    /**
     * Any exception from decryption returns the input URL unchanged, so the caller always gets a
     * string.
     */
    private fun decryptOrFallback(url: String, key: String?): String {
        return try {
            Decryptor.decrypt(url, key)
        } catch (_: Exception) {
            url
        }
    }

    /**
     * Resolves the link for a subscription:
     * - encrypted import: the decrypted base URL (falls back to the base URL if decryption fails)
     * - otherwise: the URL with HWID
     */
    fun resolveLink(subscription: Subscription): String {
        return if (subscription.importedViaCrypt1) {
            decryptOrFallback(subscription.baseUrl, subscription.decryptKey)
        } else {
            subscription.urlWithHwid
        }
    }

    /** Copies [text] to the system clipboard. Silent no-op if clipboard is unavailable. */
    fun copyToClipboard(text: String) {
        try {
            val clipboard = Toolkit.getDefaultToolkit().systemClipboard
            clipboard.setContents(StringSelection(text), null)
        } catch (_: Exception) {
        }
    }

    /**
     * Renders a QR code as a [size]×[size] black-on-white [BufferedImage].
     * Returns null if encoding fails.
     */
    fun generateQrImage(content: String, size: Int): BufferedImage? {
        return try {
            // Uses error correction level M and a one-module quiet zone. UTF-8 lets non-ASCII
            // content encode.
            val hints = mapOf(
                EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
                EncodeHintType.MARGIN to 1,
                EncodeHintType.CHARACTER_SET to "UTF-8",
            )
            val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints)
            val img = BufferedImage(size, size, BufferedImage.TYPE_INT_RGB)
            for (y in 0 until size) {
                for (x in 0 until size) {
                    // A set matrix bit is a dark module and is drawn opaque black. Every other
                    // pixel is white.
                    img.setRGB(x, y, if (matrix.get(x, y)) 0xFF000000.toInt() else 0xFFFFFFFF.toInt())
                }
            }
            img
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Opens a native save dialog and returns the chosen [File], or null if cancelled.
     * The filename is suggested as "[sanitizedName].png".
     */
    fun pickPngFile(configName: String, dialogTitle: String): File? {
        return try {
            // With a null owner frame, the dialog is not attached to any window.
            val dialog = FileDialog(null as Frame?, dialogTitle, FileDialog.SAVE)
            // Anything other than letters, digits, dot, underscore or hyphen becomes "_", capped
            // at 120 characters. For example, "My Server #1" becomes "My_Server__1.png".
            val safeName = configName.replace(Regex("[^A-Za-z0-9._-]"), "_").take(120)
            dialog.file = if (safeName.endsWith(".png", ignoreCase = true)) safeName else "$safeName.png"
            // The modal dialog blocks here until the user closes it.
            dialog.isVisible = true
            // A null directory or file means the dialog was cancelled.
            val dir = dialog.directory ?: return null
            val name = dialog.file ?: return null
            // ".png" is added again, since the user may type a name without it.
            File(dir, if (name.endsWith(".png", ignoreCase = true)) name else "$name.png")
        } catch (_: Exception) {
            null
        }
    }

    /** Encodes [image] as PNG and writes it to [file]. Returns true on success. */
    fun savePng(image: BufferedImage, file: File): Boolean {
        return try {
            // Missing parent directories are created first. ImageIO.write returns false if no PNG
            // writer is available.
            file.parentFile?.mkdirs()
            ImageIO.write(image, "png", file)
        } catch (_: Exception) {
            false
        }
    }
}
