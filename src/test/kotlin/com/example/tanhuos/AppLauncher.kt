/*
 * Runs the app under Robolectric as a hands-on launcher rather than a check. serve starts the stub
 * server, builds MainActivity, advances the main looper for about two seconds, prints the visible
 * texts and saves a screenshot. When launcher.minutes is positive, the test thread keeps turning
 * the main looper while an HTTP server takes requests from a browser. Handler threads never touch
 * views: onMain queues the work in tasks, and the serve loop runs each task between looper steps.
 * stack mirrors the back stack, and current() updates it from started and finishing activities
 * every time it is called.
 */
package com.example.tanhuos

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.example.tanhuos.stubs.StubServer
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * The app's start: `mvn -q test -Dtest=AppLauncher` brings up the stubs/ server, starts the app as a
 * phone does (MainApplication and MainActivity from the manifest, under Robolectric), prints the texts
 * on screen and saves target/screenshots/main.png. With -Dlauncher.minutes=N (N > 0) it then serves the
 * live screen on http://127.0.0.1:8765/ (-Dlauncher.port): a click is a tap, a drag a swipe;
 * GET /screen.png, /tap?x=&y=, /swipe?x1=&y1=&x2=&y2=, /back, /quit.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppLauncher {
    /**
     * Holds work from HTTP threads waiting for the main thread; only the serve loop takes from it.
     */
    private val tasks = LinkedBlockingQueue<() -> Unit>()
    @Volatile private var quit = false
    /**
     * Controllers in start order, with the top screen last. Index 0 is MainActivity, which
     * current() never pops.
     */
    private val stack = ArrayList<ActivityController<out Activity>>()

    @Test
    fun serve() {
        val stub = StubServer.start()
        val looper = shadowOf(Looper.getMainLooper())
        stack.add(Robolectric.buildActivity(MainActivity::class.java).setup())
        // 100 rounds of 20 ms looper time plus 20 ms of real sleep let startup answers from other
        // threads, such as stub requests, post back before the first screenshot.
        repeat(100) { looper.idleFor(Duration.ofMillis(20)); Thread.sleep(20) }
        println("SCREEN: " + texts(current().window.decorView).joinToString(" | "))
        File("target/screenshots").mkdirs()
        File("target/screenshots/main.png").writeBytes(render(current()))
        println("SCREENSHOT: target/screenshots/main.png")
        val minutes = System.getProperty("launcher.minutes", "0").toLong()
        // Without a positive minutes value, the run ends here after stopping the stub server.
        if (minutes <= 0) { stub.stop(); return }
        val port = System.getProperty("launcher.port", "8765").toInt()
        // Listens on loopback only; a backlog of 0 means the system default.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.createContext("/") { handle(it) }
        server.start()
        println("LAUNCHER: open http://127.0.0.1:$port/  (GET /quit to stop)")
        // The loop stops at the deadline or on /quit, whichever comes first; minutes=5 gives
        // 300000 ms.
        val end = System.currentTimeMillis() + minutes * 60_000
        try {
            while (!quit && System.currentTimeMillis() < end) {
                // Waits up to 16 ms for a task and runs at most one, then advances the looper 16
                // ms, so queued taps and the app's own timers both move forward.
                tasks.poll(16, TimeUnit.MILLISECONDS)?.invoke()
                looper.idleFor(Duration.ofMillis(16))
            }
        } finally {
            // Both servers are stopped even if the loop throws.
            server.stop(0); stub.stop()
        }
    }

    /**
     * The activity on top: a started screen goes on top of its caller, which pauses, and leaves it when
     * it finishes (paused, stopped, destroyed), the caller resuming, as on a phone.
     */
    private fun current(): Activity {
        // Robolectric's nextStartedActivity removes the intent it returns, so each start is
        // handled once. Only classes in the app package are pushed; intents to other apps are
        // dropped.
        val next = shadowOf(stack.last().get()).nextStartedActivity
        if (next?.component?.className?.startsWith("com.example.tanhuos") == true) {
            val cls = Class.forName(next.component!!.className).asSubclass(Activity::class.java)
            stack.last().pause()
            // The activity is built with the started intent, so its extras reach it.
            stack.add(Robolectric.buildActivity(cls, next).setup())
        }
        // Pops every finishing activity from the top, resuming each one that is uncovered. The
        // bottom entry stays even if it is finishing.
        while (stack.size > 1 && stack.last().get().isFinishing) {
            stack.removeAt(stack.size - 1).pause().stop().destroy()
            stack.last().resume()
        }
        return stack.last().get()
    }

    /**
     * Walks the views depth first in child order, skipping views that are not visible, whole
     * subtrees included, and blank texts. Buttons and edit fields count as TextViews here.
     */
    private fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        v is TextView && v.text.isNotBlank() -> listOf(v.text.toString())
        else -> emptyList()
    }

    /**
     * Runs block on the serve loop's thread and waits up to 30 s for the result. get rethrows an
     * exception from block wrapped in ExecutionException, and throws TimeoutException when the
     * wait runs out.
     */
    private fun <T> onMain(block: () -> T): T {
        val f = CompletableFuture<T>()
        tasks.put { try { f.complete(block()) } catch (t: Throwable) { f.completeExceptionally(t) } }
        return f.get(30, TimeUnit.SECONDS)
    }

    private fun handle(ex: HttpExchange) {
        // Query parts without '=' are dropped, and values are not URL-decoded. For a repeated key,
        // the last value wins.
        val q = (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to it.substringAfter('=') }
        // A missing key throws from getValue, and a value that is not a number throws from
        // toFloat.
        fun f(k: String) = q.getValue(k).toFloat()
        // /tap is a one-step swipe: DOWN and UP at the same point, with no MOVE between them.
        val (type, body) = when (ex.requestURI.path) {
            "/" -> "text/html" to PAGE.toByteArray()
            "/screen.png" -> "image/png" to onMain { render(current()) }
            "/tap" -> { onMain { swipe(f("x"), f("y"), f("x"), f("y"), 1) }; "text/plain" to "ok".toByteArray() }
            "/swipe" -> { onMain { swipe(f("x1"), f("y1"), f("x2"), f("y2"), 12) }; "text/plain" to "ok".toByteArray() }
            "/back" -> { onMain { back() }; "text/plain" to "ok".toByteArray() }
            "/quit" -> { quit = true; "text/plain" to "bye".toByteArray() }
            else -> "text/plain" to "not found".toByteArray()
        }
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(200, body.size.toLong())
        // use closes the response stream, which ends the exchange.
        ex.responseBody.use { it.write(body) }
    }

    private fun render(a: Activity): ByteArray {
        val root = a.window.decorView
        // The bitmap has the decor view's size in pixels; at w360dp-h640dp-xhdpi (density 2) that
        // is about 720 by 1280.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // PNG is lossless, so the quality argument of 100 has no effect.
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    }

    private fun back() {
        val a = current()
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        // 500 ms of looper time lets the finish callbacks run; the next call to current() then
        // pops the finished activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
    }

    private fun swipe(x1: Float, y1: Float, x2: Float, y2: Float, steps: Int) {
        val looper = shadowOf(Looper.getMainLooper())
        val root = current().window.decorView
        // Every event shares one downTime, so the views see a single gesture.
        val downTime = SystemClock.uptimeMillis()
        fun send(action: Int, x: Float, y: Float) {
            val e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0)
            root.dispatchTouchEvent(e)
            e.recycle()
            looper.idleFor(Duration.ofMillis(10))
        }
        send(MotionEvent.ACTION_DOWN, x1, y1)
        // MOVE events are spaced evenly: going from x=0 to x=120 in 12 steps gives x=10, 20, up to
        // 120.
        if (steps > 1) for (i in 1..steps) send(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / steps, y1 + (y2 - y1) * i / steps)
        send(MotionEvent.ACTION_UP, x2, y2)
        // Lets click handlers and scrolling settle before the next screenshot. It is also longer
        // than clickWithTrigger's 600 ms, so two taps in a row both register.
        looper.idleFor(Duration.ofMillis(700))
    }

    companion object {
        /**
         * The page scales a mouse position on the shown image to screen pixels using naturalWidth
         * over the displayed width. A press and release less than 10 px apart (x plus y distance)
         * is sent as a tap, anything further as a swipe. The screenshot reloads every 2 s and
         * after each action, with a timestamp that defeats caching.
         */
        private val PAGE = """
            <!doctype html><html><body style="font-family:sans-serif">
            <p><button onclick="go('/back')">Back</button> <button onclick="go('/quit')">Quit</button> click = tap, drag = swipe</p>
            <img id="s" src="/screen.png" draggable="false" style="border:1px solid #888">
            <script>
            const img = document.getElementById('s'); let d = null;
            function refresh() { img.src = '/screen.png?t=' + Date.now(); }
            function go(u) { fetch(u).then(refresh); }
            function pos(e) { const r = img.getBoundingClientRect();
              return [Math.round((e.clientX - r.left) * img.naturalWidth / r.width), Math.round((e.clientY - r.top) * img.naturalHeight / r.height)]; }
            img.onmousedown = e => { d = pos(e); e.preventDefault(); };
            img.onmouseup = e => { const u = pos(e); if (!d) return;
              if (Math.abs(u[0] - d[0]) + Math.abs(u[1] - d[1]) < 10) go('/tap?x=' + u[0] + '&y=' + u[1]);
              else go('/swipe?x1=' + d[0] + '&y1=' + d[1] + '&x2=' + u[0] + '&y2=' + u[1]);
              d = null; };
            setInterval(refresh, 2000);
            </script></body></html>
        """.trimIndent()
    }
}
