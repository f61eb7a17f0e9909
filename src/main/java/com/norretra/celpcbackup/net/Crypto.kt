package com.norretra.celpcbackup.net

import android.util.Base64

import java.security.InvalidKeyException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom

import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

import org.json.JSONObject

// Derivación de claves y cifrado AEAD con PROTOCOLO VERSIONADO.
//
//   celbkp/enc/v2<secret>   → sha256 → clave AES-256 del contenido del lote
//   celbkp/auth/v2<secret>  → sha256 → clave HMAC de auth
//   celbkp/meta/v4<secret>  → sha256 → clave AES-256-GCM del META del dispositivo
//
// META: AES-256-GCM con clave derivada SOLO del secreto:
//   Base64([12B IV][ct+tag16]) = AES-256-GCM(iv, key=sha256(prefijo+secret), JSON)

const val ENC_ALGO = "aes-256-gcm-chunk-v3"
const val CHUNK_BYTES = 1 shl 20          // 1 MiB
const val GCM_IV_BYTES = 12
const val GCM_TAG_BITS = 128

/**
 * Prefix and secret are concatenated with no separator before hashing.
 */
private fun sha256(prefix: String, secret: String): ByteArray =
    MessageDigest.getInstance("SHA-256").digest("$prefix$secret".toByteArray(Charsets.UTF_8))

fun aesKey(secret: String): SecretKeySpec =
    SecretKeySpec(sha256("celbkp/enc/v2", secret), "AES")

fun authKey(secret: String): SecretKeySpec =
    SecretKeySpec(sha256("celbkp/auth/v2", secret), "HmacSHA256")

/** Clave del META del dispositivo. */
fun metaKey(secret: String): SecretKeySpec =
    SecretKeySpec(sha256("celbkp/meta/v4", secret), "AES")

/** Base64([12B IV][ct+tag]) = AES-256-GCM(iv, metaKey(secret), JSON(campos sin los null)). */
fun encryptMeta(campos: Map<String, Any?>, secret: String): String {
    val json = JSONObject()
    // Null values are skipped, so absent fields are omitted from the JSON rather than written as
    // null.
    campos.forEach { (k, v) -> if (v != null) json.put(k, v) }
    // A fresh random 12-byte IV per call; reusing an IV with the same GCM key would break
    // confidentiality.
    val iv = ByteArray(GCM_IV_BYTES).also { SecureRandom().nextBytes(it) }
    val c = Cipher.getInstance("AES/GCM/NoPadding")
    c.init(Cipher.ENCRYPT_MODE, metaKey(secret), GCMParameterSpec(GCM_TAG_BITS, iv))
    val ct = c.doFinal(json.toString().toByteArray(Charsets.UTF_8))
    // Output layout is IV followed by ciphertext with its 16-byte tag, so a decoder splits off the
    // first 12 bytes.
    return Base64.encodeToString(iv + ct, Base64.NO_WRAP)
}

/** HMAC-SHA256(authKey, message) en hex. */
@Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
fun hmacHex(secret: String, message: String): String {
    val m = Mac.getInstance("HmacSHA256")
    m.init(authKey(secret))
    val digest = m.doFinal(message.toByteArray(Charsets.UTF_8))
    // Each signed byte formats as two lowercase hex digits, giving 64 characters for a 32-byte
    // digest.
    return digest.joinToString("") { "%02x".format(it) }
}

fun constantTimeEquals(a: String, b: String): Boolean {
    val x = a.toByteArray(Charsets.UTF_8)
    val y = b.toByteArray(Charsets.UTF_8)
    // Lengths differ only by size, which leaks no content; equal-length inputs are always compared
    // fully without early exit.
    if (x.size != y.size) return false
    var diff = 0
    for (i in x.indices) diff = diff or (x[i].toInt() xor y[i].toInt())
    return diff == 0
}

fun randomNonce(): String {
    val b = ByteArray(16).also { SecureRandom().nextBytes(it) }
    return b.joinToString("") { "%02x".format(it) }
}
