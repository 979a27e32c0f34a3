package com.galvitec.app

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.WeakHashMap

/**
 * Starts the app as its users do: the launcher activity of the manifest, in Robolectric, against the
 * server that -Dcinemax.api.url names. It follows every screen the app opens, prints its activity
 * name and saves a PNG of it under target/screens. Optional -Dsteps act on the screen in between,
 * separated by ';': tap:VIEW_ID, click:TEXT (the enabled view showing TEXT, or its clickable parent: list rows,
 * drawer entries), type:VIEW_ID=TEXT, back, wait:SECONDS, launch (the launcher activity anew, over the
 * back stack, as from the home screen). It prints each toast, snackbar and dialog as it shows, and a
 * screen's PNG includes its showing dialogs. As a device would, it reports each page a
 * WebView is given as finished loading (under Robolectric a WebView loads nothing). With -Dsteps.file=FILE it then
 * follows that file, one step a line as they are appended (a reset code read from the stand-in's log,
 * say), until a line "quit" or five idle minutes.
 * Not part of the test run: mvn test -Dtest=StartApp (see README).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    /** The back stack, its top resumed, the rest stopped, as the system keeps them. */
    private val stack = ArrayDeque<ActivityController<out Activity>>()
    private val current: Activity get() = stack.last().get()
    private var shots = 0
    private val loaded = WeakHashMap<WebView, String>()
    private val announced = WeakHashMap<Any, Unit>()
    private var toasts = 0

    @Test
    fun start() {
        ShadowChoreographer.setPaused(true)
        open(launcher())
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
            "click" -> clickable(roots().firstNotNullOfOrNull { withText(it, arg) } ?: error("no text $arg")).performClick()
            "type" -> (find(arg.substringBefore('=')) as EditText).setText(arg.substringAfter('='))
            "back" -> current.onBackPressed()
            "launch" -> { stack.last().pause().stop(); open(launcher()) }
            "wait" -> run(arg.toInt())
            else -> error("unknown step $step")
        }
        run(3)
        report(again = true)
    }

    private fun follow(file: File) {
        var done = 0
        var idle = 0
        while (idle < 300) {
            val lines = if (file.exists()) file.readLines().filter { it.isNotBlank() } else emptyList()
            if (lines.size == done) { run(1); idle++; continue }
            lines.drop(done).forEach { if (it.trim() == "quit") return; step(it) }
            done = lines.size
            idle = 0
        }
    }

    private fun launcher() = app.packageManager.getLaunchIntentForPackage(app.packageName)!!

    private fun roots() = listOfNotNull(ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView,
        current.window.decorView)

    private fun withText(view: View, text: String) = texts(view).firstOrNull { it.isEnabled && it.text.toString() == text }

    private fun clickable(view: View): View = if (view.hasOnClickListeners()) view
        else clickable(view.parent as? View ?: error("nothing to click there"))

    private fun finishPageLoads(view: View) {
        if (view is WebView) {
            val url = shadowOf(view).lastLoadedUrl
            if (url != null && loaded[view] != url) {
                loaded[view] = url
                shadowOf(view).webViewClient?.onPageFinished(view, url)
            }
        } else if (view is ViewGroup) {
            (0 until view.childCount).forEach { finishPageLoads(view.getChildAt(it)) }
        }
    }

    private fun find(name: String): View {
        val id = app.resources.getIdentifier(name, "id", app.packageName)
        return current.findViewById(id) ?: ShadowDialog.getLatestDialog()?.findViewById(id)
            ?: error("no view $name on ${current.javaClass.simpleName}")
    }

    private fun open(intent: Intent) {
        val activityClass = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        stack.addLast(Robolectric.buildActivity(activityClass, intent).setup())
        report()
    }

    /** Lets [seconds] of app time pass, opening each screen the app starts and closing finished ones. */
    private fun run(seconds: Int) {
        repeat(seconds * 10) {
            tick()
            Thread.sleep(100) // app code that reads the wall clock sees the same time pass
            finishPageLoads(current.window.decorView)
            draw() // as a display would: animations that run while drawing (a drawer opening) go on
            val next = nextStarted(current)
            if (next != null && next.component == null) println("outside the app: ${next.action} ${next.data}")
            if (next?.component != null) {
                stack.last().pause().stop()
                open(next)
            }
            val finished = stack.filter { it.get().isFinishing }
            if (finished.isEmpty()) return@repeat
            val uncovered = stack.last() in finished
            finished.forEach { controller ->
                val state = (controller.get() as LifecycleOwner).lifecycle.currentState
                if (state.isAtLeast(Lifecycle.State.RESUMED)) controller.pause()
                if (state.isAtLeast(Lifecycle.State.STARTED)) controller.stop()
                controller.destroy()
                stack.remove(controller)
            }
            check(stack.isNotEmpty()) { "the app closed its last screen" }
            if (uncovered) {
                stack.last().restart().resume()
                report()
            }
        }
    }

    /** Lets 100 ms of app time pass and prints the toasts, snackbars and dialogs that appeared. */
    private fun tick() {
        advance(100)
        if (ShadowToast.shownToastCount() > toasts) println("toast: ${ShadowToast.getTextOfLatestToast()}")
        toasts = ShadowToast.shownToastCount()
        stack.forEach { snackbars(it.get().window.decorView) }
        showingDialogs().filter { announced.put(it, Unit) == null }.forEach { dialog ->
            val (buttons, texts) = texts(dialog.window!!.decorView).partition { it is Button }
            println("dialog: " + (texts.map { it.text } + buttons.joinToString(" ") { "[${it.text}]" }).joinToString(" | "))
        }
    }

    private fun snackbars(view: View) {
        if (view.id == com.google.android.material.R.id.snackbar_text && announced.put(view, Unit) == null) {
            println("snackbar: ${(view as TextView).text}")
        } else if (view is ViewGroup) {
            (0 until view.childCount).forEach { snackbars(view.getChildAt(it)) }
        }
    }

    private fun texts(view: View): List<TextView> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view).filter { it.text.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun showingDialogs() = ShadowDialog.getShownDialogs().filter { it.isShowing }

    private fun Context.activity(): Activity? = this as? Activity ?: (this as? ContextWrapper)?.baseContext?.activity()

    /** The screen as a display shows it: its window, then each of its showing dialogs, centred over a dim. */
    private fun draw(): Bitmap {
        val root = current.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        root.draw(canvas)
        showingDialogs().filter { it.context.activity() == current }.forEach { dialog ->
            val window = dialog.window!!
            if (window.attributes.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) {
                canvas.drawColor(Color.argb((window.attributes.dimAmount * 255).toInt(), 0, 0, 0))
            }
            canvas.save()
            canvas.translate((root.width - window.decorView.width) / 2f, (root.height - window.decorView.height) / 2f)
            window.decorView.draw(canvas)
            canvas.restore()
        }
        return bitmap
    }

    /** Saves a PNG of a screen just reached, [again] after a step: then over the same screen's file. */
    private fun report(again: Boolean = false) {
        tick()
        val bitmap = draw()
        val file = File("target/screens/%02d-%s.png".format(if (again) shots else ++shots, current.javaClass.simpleName))
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        if (!again) println("screen: ${current.javaClass.name} (${file.path})")
    }
}
