/*
 * Decrypts a whole file in memory with Blowfish in CBC mode, using a Base64 key and IV read from
 * Secrets.
 */
package com.zennolor.audioconnect.gaia.util

import android.util.Base64
import java.io.File
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object CryptHelper {
    private const val ALGORITHM = "Blowfish"
    private const val MODE = "Blowfish/CBC/PKCS5Padding"

    fun decrypt(file: File): ByteArray {
        val key = Base64.decode(Secrets.getValue(31), Base64.DEFAULT)
        // Blowfish has an 8-byte block, so the IV is cut to the first 8 decoded bytes; a shorter
        // decoded value makes init throw.
        val iv = Base64.decode(Secrets.getValue(122), Base64.DEFAULT).take(8).toByteArray()
        val secretKeySpec = SecretKeySpec(key, ALGORITHM)
        val cipher = Cipher.getInstance(MODE)
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, IvParameterSpec(iv))
        // The whole file is read at once, and doFinal throws if the padding does not check out,
        // for example with a wrong key or a truncated file.
        return cipher.doFinal(file.readBytes())
    }
}
