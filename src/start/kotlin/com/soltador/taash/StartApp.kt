package com.soltador.taash

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.soltador.taash.activities.LaunchActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

// Starts the program on Robolectric, the host that stands for the phone (mvn -B -Pstart test):
// seeds the stand-in server with a contest, runs LaunchActivity and each screen that it opens in
// turn, and leaves a screenshot of the screen that stays in target/start.png.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    /**
     * Native graphics mode lets decorView.draw render real pixels into the screenshot.
     */
    @Test
    fun start() {
        ContestSeed.seed(RuntimeEnvironment.getApplication())
        var activity: Activity = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        while (true) {
            // Three seconds of main-looper time runs each screen's delayed steps before its next
            // start is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
            // The loop ends at the first screen that starts nothing else.
            val next = shadowOf(activity).nextStartedActivity ?: break
            println("started: ${next.component?.className}")
            val type = Class.forName(next.component!!.className).asSubclass(Activity::class.java)
            // Passing the started intent keeps its extras and flags for the next screen.
            activity = Robolectric.buildActivity(type, next).setup().get()
        }
        val decor = activity.window.decorView
        // createBitmap throws on a zero size, so the decor view must already be laid out.
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        val out = File("target/start.png")
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("showing ${activity.javaClass.simpleName}; screenshot: ${out.absolutePath}")
    }
}
