package com.norretra.celpcbackup.net

/**
 * Skipped is distinct from Success so callers can tell that no bytes were sent.
 */
sealed class UploadResult {
    object Success : UploadResult()
    /** El relay ya lo tenía completo; no se mandó nada. */
    object Skipped : UploadResult()
    /** La subida falló; [message] dice por qué. */
    data class Failure(val message: String) : UploadResult()
}
