package com.norretra.celpcbackup.discovery

/** Un PC alcanzable: dirección, puerto y nombre que anuncia. */
data class Target(val host: String, val port: Int, val name: String)
