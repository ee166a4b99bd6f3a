/*
 * Tests ShareUtils: how a subscription's shareable link is resolved, including decrypting links
 * stored encrypted, and a round trip of QR image generation and PNG saving.
 */
package llc.itdev.incy.touchscroll

import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.io.File
import java.security.MessageDigest
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.imageio.ImageIO
import llc.itdev.incy.domain.model.Subscription
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ShareUtilsTest {
    private val link = "https://sub.example/p?t=1"

    /**
     * Builds the encrypted form that resolveLink accepts. The AES key is the SHA-256 of the
     * passphrase, and the output is standard Base64 of a 12-byte IV followed by the GCM ciphertext
     * with its 128-bit tag.
     */
    private fun encrypt(text: String, key: String): String {
        val iv = ByteArray(12) { it.toByte() }
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.toByteArray()), "AES"), GCMParameterSpec(128, iv))
        return Base64.getEncoder().encodeToString(iv + c.doFinal(text.toByteArray()))
    }

    @Test
    fun resolvesLinks() {
        val data = encrypt(link, "k1")
        val s = Subscription(name = "n", url = data, importedViaCrypt1 = true, decryptKey = "k1")
        assertEquals(link, ShareUtils.resolveLink(s))
        // The URL-safe alphabet without padding, followed by a "#hw" fragment, still decrypts to
        // the plain link.
        val urlSafe = data.replace('+', '-').replace('/', '_').trimEnd('=')
        assertEquals(link, ShareUtils.resolveLink(s.copy(url = "$urlSafe#hw")))
        // With the wrong key, decryption fails and the stored data comes back with its fragment
        // removed.
        assertEquals(data, ShareUtils.resolveLink(s.copy(url = "$data#hw", decryptKey = "k2")))
        // Without a key, the stored url is returned unchanged.
        assertEquals(data, ShareUtils.resolveLink(s.copy(decryptKey = null)))
        // An unencrypted subscription gets its hwid appended as a fragment.
        assertEquals("$link#hw", ShareUtils.resolveLink(Subscription(name = "n", url = link, hwid = "hw")))
    }

    @Test
    fun qrRoundTripAndSave(@TempDir dir: File) {
        val img = ShareUtils.generateQrImage(link, 300)!!
        assertEquals(300, img.width)
        // The pixels are read back and decoded with ZXing to prove the image encodes the link.
        val px = img.getRGB(0, 0, 300, 300, null, 0, 300)
        val bmp = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(300, 300, px)))
        assertEquals(link, QRCodeReader().decode(bmp).text)
        // Neither a nor b exists yet, so savePng must create the parent directories and report
        // success.
        val f = File(dir, "a/b/q.png")
        assertTrue(ShareUtils.savePng(img, f))
        assertEquals(300, ImageIO.read(f).height)
    }
}
