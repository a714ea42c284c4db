/*
 * Shared helpers for the Robolectric tests. unique names keep accounts in the shared StubServers
 * apart. fitBytes builds a small FIT activity file to upload. waitFor drains the main looper while
 * it polls. ScreenTest launches MainActivity through the Compose rule and starts StubServers
 * before each test. Its find-scroll-click helpers wait for Compose to go idle, so the next lookup
 * sees the updated tree.
 */
package com.rennenia

import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.garmin.fit.DateTime
import com.garmin.fit.FileEncoder
import com.garmin.fit.FileIdMesg
import com.garmin.fit.Fit
import com.garmin.fit.Manufacturer
import com.garmin.fit.SessionMesg
import com.rennenia.stubs.StubServers
import com.rennenia.ui.MainActivity
import java.io.File
import java.util.Date
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * This counter is process-wide, and adding it keeps two names distinct even when two calls read
 * the same nanoTime.
 */
private val counter = AtomicInteger()

/** A name no other test uses, so the stand-ins' accounts stay apart. */
fun unique(prefix: String) = "$prefix${System.nanoTime()}${counter.incrementAndGet()}"

val appContext: android.app.Application get() = ApplicationProvider.getApplicationContext()

/** A FIT activity file with a session starting at startMillis over distanceMeters. */
fun fitBytes(startMillis: Long, distanceMeters: Float): ByteArray {
    // FileEncoder writes to a file, so the bytes pass through a temporary file that is deleted
    // once read.
    val file = File.createTempFile("ride", ".fit")
    FileEncoder(file, Fit.ProtocolVersion.V2_0).apply {
        write(FileIdMesg().apply {
            type = com.garmin.fit.File.ACTIVITY
            manufacturer = Manufacturer.DEVELOPMENT
            serialNumber = 1L
            timeCreated = DateTime(Date(startMillis))
        })
        write(SessionMesg().apply {
            // The session ends 3,600,000 ms (one hour) after its start. Its totalDistance is the
            // figure later compared with a listed activity's distance.
            timestamp = DateTime(Date(startMillis + 3_600_000))
            startTime = DateTime(Date(startMillis))
            totalDistance = distanceMeters
        })
        // close() completes the file, so the bytes are read only after it.
        close()
    }
    return file.readBytes().also { file.delete() }
}

/** Waits for a condition reached on another thread, running the main looper meanwhile. */
fun waitFor(seconds: Int = 20, condition: () -> Boolean) {
    // The deadline is wall-clock time. With the default of 20, check throws IllegalStateException
    // once 20,000 ms pass. A condition that is already true returns without idling the looper.
    val end = System.currentTimeMillis() + seconds * 1000L
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not reached in $seconds s" }
        // Robolectric runs main-looper tasks only when idled, so results posted there from a
        // worker would otherwise never arrive.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** A test through MainActivity's screen, with the stand-ins answering the app's hosts. */
@RunWith(RobolectricTestRunner::class)
abstract class ScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Before
    fun startStubs() {
        StubServers.start()
    }

    @After
    fun settle() {
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun tab(title: String) {
        node(hasText(title) and hasClickAction()).performClick()
        compose.waitForIdle()
    }

    /**
     * This searches the merged tree, where a button's text merges into the clickable node, so
     * hasText and hasClickAction can hold on one node.
     */
    fun node(matcher: SemanticsMatcher, index: Int = 0) = compose.onAllNodes(matcher, useUnmergedTree = false)[index]

    fun click(text: String, index: Int = 0) {
        // The scroll comes first, so a node outside the visible part of a scrolling list can still
        // be clicked.
        node(hasText(text) and hasClickAction(), index).performScrollTo().performClick()
        compose.waitForIdle()
    }

    fun clickTag(tag: String) {
        node(hasTestTag(tag)).performScrollTo().performClick()
        compose.waitForIdle()
    }

    /** Types into the text field labelled, or tagged, so. */
    fun type(field: String, text: String) {
        // Only editable nodes count, so a matching label text elsewhere on screen is not taken.
        val matcher = (hasText(field) or hasTestTag(field)) and hasSetTextAction()
        node(matcher).performScrollTo().performTextReplacement(text)
    }

    fun waitText(text: String, seconds: Long = 20) {
        // The match is a substring, so a longer status line qualifies. waitUntil throws
        // ComposeTimeoutException after seconds × 1000 ms.
        compose.waitUntil(seconds * 1000) {
            compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
        }
    }

    fun shows(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
}
