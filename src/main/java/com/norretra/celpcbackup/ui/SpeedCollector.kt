/*
 * Stores each emitted speed in the activity's velocidadBps field, then calls pintarSub.
 */
package com.norretra.celpcbackup.ui

import kotlinx.coroutines.flow.FlowCollector

class SpeedCollector(private val activity: MainActivity) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        activity.velocidadBps = value
        activity.pintarSub()
    }
}
