package com.norretra.celpcbackup.net

/** Estado de un lote. */
data class Batch(val id: String, val index: Int, val total: Int, val bytes: Long)
