// The start: boots the app under Robolectric (here the Android host) from the launcher activity the
// manifest declares, with the device stand-ins of stubs/ registered, prints the texts of the first
// screen and saves a picture of it to target/start.png. Run only as `mvn -B test -Dtest=StartApp`
// (README); it is not part of the test run and asserts nothing.
package com.norretra.celpcbackup

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        stubs.Device.install(app, File(app.filesDir, "storage"))
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // This throws if the manifest declares no launcher activity in this package.
        val name = app.packageManager.resolveActivity(launch, 0)!!.activityInfo.name
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(name) as Class<android.app.Activity>
        Robolectric.buildActivity(cls, launch).setup().use { c ->
            val root = c.get().window.decorView
            println("== ${cls.simpleName} ==")
            textos(root)
            // createBitmap throws on zero width or height, which a view that was never laid out
            // would have.
            val bmp = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bmp))
            File("target/start.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("picture: target/start.png")
        }
    }

    private fun textos(v: View) {
        // A hidden or gone view skips its whole subtree.
        if (v.visibility != View.VISIBLE) return
        // The text wins, and the hint prints only when the text is null or blank.
        if (v is TextView) listOf(v.text, v.hint).firstOrNull { !it.isNullOrBlank() }?.let { println(it) }
        if (v is ViewGroup) for (i in 0 until v.childCount) textos(v.getChildAt(i))
    }
}
