/*
 * Gives MainActivity a shortcut that runs Avisos.traer with its prefs.
 */
package com.norretra.celpcbackup.ui

import com.norretra.celpcbackup.net.Avisos
import com.norretra.celpcbackup.net.RespuestaAvisos

suspend fun MainActivity.fetchAvisos(): RespuestaAvisos? = Avisos.traer(prefs)
