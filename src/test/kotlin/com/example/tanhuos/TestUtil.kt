package com.example.tanhuos

import android.os.Looper
import com.example.tanhuos.stubs.StubServer
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [done] holds (work may arrive from other threads), or fails after [timeoutMs]. */
fun idleUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "condition not met within $timeoutMs ms" }
        Thread.sleep(20)
    }
}

/** A fresh stubs/ server for each test (`@get:Rule val stub = StubServerRule()`), the app pointed at it. */
class StubServerRule : ExternalResource() {
    lateinit var server: StubServer
    override fun before() { server = StubServer.start() }
    override fun after() = server.stop()
}
