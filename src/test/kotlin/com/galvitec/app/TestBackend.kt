package com.galvitec.app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import java.net.ServerSocket
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A MockWebServer at the base URL that RetrofitClient reads once per JVM (the cinemax.api.url
 * property): each test's rule starts it on that fixed port and answers by endpoint name
 * ("login.php") from [answers]; with started = false nothing listens there.
 */
class TestBackend(private val started: Boolean = true) : ExternalResource() {
    val answers = mutableMapOf<String, (RecordedRequest) -> MockResponse>()
    val requests = CopyOnWriteArrayList<RecordedRequest>()
    private var server: MockWebServer? = null

    fun json(endpoint: String, body: String, code: Int = 200) {
        answers[endpoint] = { MockResponse().setResponseCode(code).setBody(body) }
    }

    fun requestsTo(endpoint: String) = requests.filter { it.path!!.substringBefore('?').endsWith("/$endpoint") }

    override fun before() {
        if (!started) return
        server = MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse {
                    requests.add(request)
                    val name = request.path!!.substringBefore('?').substringAfterLast('/')
                    return answers[name]?.invoke(request)
                        ?: MockResponse().setResponseCode(404).setBody("""{"success":false,"error":"no answer"}""")
                }
            }
            start(PORT)
        }
    }

    override fun after() {
        server?.shutdown()
    }

    companion object {
        val PORT: Int = ServerSocket(0).use { it.localPort }.also {
            System.setProperty("cinemax.api.url", "http://127.0.0.1:$it/api/")
        }
    }
}

val app: android.app.Application get() = org.robolectric.RuntimeEnvironment.getApplication()

fun prefs() = app.getSharedPreferences("CinemaxPrefs", android.content.Context.MODE_PRIVATE)

/** Runs the main looper's tasks that are due after [ms] of simulated time. */
fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/**
 * Waits in real time (for network callbacks), moving the simulated clock by [stepMs] a turn: a
 * pending layout frame holds back callbacks posted from other threads until the clock moves.
 */
fun waitFor(seconds: Int = 30, stepMs: Long = 16, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met within $seconds s" }
        Thread.sleep(10)
        advance(stepMs)
    }
}

/** The row at [position] of this list, scrolled to and laid out. */
fun RecyclerView.row(position: Int): View {
    scrollToPosition(position)
    advance(100)
    var row: View? = null
    waitFor { row = findViewHolderForAdapterPosition(position)?.itemView; row != null }
    return row!!
}

/** The next activity [from] started, or null. */
fun nextStarted(from: Activity): Intent? = shadowOf(from).nextStartedActivity

/** Builds an activity; frames then run only as the clock moves, so endless animations can't spin. */
inline fun <reified T : Activity> launch(intent: Intent = Intent(app, T::class.java)): T {
    ShadowChoreographer.setPaused(true)
    return Robolectric.buildActivity(T::class.java, intent).setup().get()
}

fun <T : View> Activity.view(id: Int): T = findViewById(id)
