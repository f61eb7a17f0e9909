package com.norretra.celpcbackup

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class BackupTest : Base() {
    @Test fun backupCopiesNewMediaToThePc() {
        val pc = pc(); pair(pc); grant()
        val bytes = ByteArray(1_500_000) { (it % 251).toByte() }
        photo("DCIM/Camera/", "a.jpg", bytes, 1_700_000_000)
        val events = mutableListOf<String>()
        val r = sync(events = events)
        println(events.joinToString("\n"))
        assertEquals(1, r.uploaded)
        assertArrayEquals(bytes, java.io.File(pcDir, "DCIM/Camera/a.jpg").readBytes())
    }
}
