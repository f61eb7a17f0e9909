package com.norretra.celpcbackup

import android.content.Intent
import android.view.View
import com.norretra.celpcbackup.ui.LockActivity
import com.norretra.celpcbackup.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class LockTest : Base() {
    @Test fun launcherAsksToCreateAPinFirst() {
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        assertEquals(LockActivity::class.java.name, app.packageManager.resolveActivity(launch, 0)!!.activityInfo.name)
        Robolectric.buildActivity(LockActivity::class.java).setup().use { c ->
            val b = c.get()
            assertEquals(app.getString(R.string.lock_create_title), b.findViewById<android.widget.TextView>(R.id.tvLockTitle).text.toString())
            assertEquals(View.VISIBLE, b.findViewById<View>(R.id.tilPin2).visibility)
            assertEquals(View.GONE, b.findViewById<View>(R.id.tvForgot).visibility)
        }
    }
}
