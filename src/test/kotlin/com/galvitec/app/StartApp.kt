package com.galvitec.app

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.EditText
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * Starts the app as its users do: the launcher activity of the manifest, in Robolectric, against the
 * server that -Dcinemax.api.url names. It follows every screen the app opens, prints its activity
 * name and saves a PNG of it under target/screens. Optional -Dsteps act on the screen in between,
 * separated by ';': tap:VIEW_ID, type:VIEW_ID=TEXT, back, wait:SECONDS. With -Dsteps.file=FILE it then
 * follows that file, one step a line as they are appended (a reset code read from the stand-in's log,
 * say), until a line "quit" or five idle minutes.
 * Not part of the test run: mvn test -Dtest=StartApp (see README).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    private lateinit var current: Activity
    private var shots = 0

    @Test
    fun start() {
        ShadowChoreographer.setPaused(true)
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val launcherClass = Class.forName(launcher.component!!.className).asSubclass(Activity::class.java)
        current = Robolectric.buildActivity(launcherClass, launcher).setup().get()
        report()
        run(12)
        System.getProperty("steps").orEmpty().split(';').filter { it.isNotBlank() }.forEach { step(it) }
        System.getProperty("steps.file")?.let { follow(File(it)) }
        report()
    }

    private fun step(step: String) {
        println("step: $step")
        val (verb, arg) = (step.trim() + ":").split(':', limit = 2).let { it[0] to it[1].removeSuffix(":") }
        when (verb) {
            "tap" -> find(arg).performClick()
            "type" -> (find(arg.substringBefore('=')) as EditText).setText(arg.substringAfter('='))
            "back" -> current.onBackPressed()
            "wait" -> run(arg.toInt())
            else -> error("unknown step $step")
        }
        run(3)
    }

    private fun follow(file: File) {
        var done = 0
        var idle = 0
        while (idle < 300) {
            val lines = if (file.exists()) file.readLines().filter { it.isNotBlank() } else emptyList()
            if (lines.size == done) { run(1); Thread.sleep(900); idle++; continue }
            lines.drop(done).forEach { if (it.trim() == "quit") return; step(it) }
            done = lines.size
            idle = 0
        }
    }

    private fun find(name: String): View {
        val id = app.resources.getIdentifier(name, "id", app.packageName)
        return current.findViewById(id) ?: ShadowDialog.getLatestDialog()?.findViewById(id)
            ?: error("no view $name on ${current.javaClass.simpleName}")
    }

    /** Lets [seconds] of app time pass, opening each screen the app starts. */
    private fun run(seconds: Int) {
        repeat(seconds * 10) {
            advance(100)
            Thread.sleep(10)
            val next = nextStarted(current) ?: return@repeat
            if (next.component == null) return@repeat println("outside the app: ${next.action} ${next.data}")
            val nextClass = Class.forName(next.component!!.className).asSubclass(Activity::class.java)
            current = Robolectric.buildActivity(nextClass, next).setup().get()
            report()
        }
    }

    private fun report() {
        advance(100)
        val root = current.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screens/%02d-%s.png".format(++shots, current.javaClass.simpleName))
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: ${current.javaClass.name} (${file.path})")
    }
}
