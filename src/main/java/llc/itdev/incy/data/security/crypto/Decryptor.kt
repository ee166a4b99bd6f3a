package llc.itdev.incy.data.security.crypto

import java.security.MessageDigest
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/** Opens crypt1 subscription links: Base64 of a 12-byte IV followed by AES-256-GCM ciphertext. */
object Decryptor {
    /** Throws on a null key, bad Base64 or data that does not authenticate under the key. */
    fun decrypt(data: String, key: String?): String {
        requireNotNull(key) { "No crypt1 key" }
        val bytes = Base64.getDecoder().decode(data.trim().replace('-', '+').replace('_', '/'))
        require(bytes.size > IV_SIZE) { "crypt1 data too short" }
        val secret = SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.toByteArray()), "AES")
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, secret, GCMParameterSpec(128, bytes, 0, IV_SIZE))
        return String(cipher.doFinal(bytes, IV_SIZE, bytes.size - IV_SIZE), Charsets.UTF_8)
    }

    private const val IV_SIZE = 12
}
