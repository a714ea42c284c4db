/*
 * These tests exercise the platform clients and the pure rules directly, without the screen. Each
 * client logs in to its StubServers host, first refused with a wrong password and then accepted.
 * It then uploads the FIT file written in setUp and, where the client supports it, lists and
 * downloads it back byte for byte. Further tests cover HttpJsonClient's message on a non-2xx
 * reply, the device id, SyncEngine carrying on past a broken item, and the UI helpers for
 * directions, missing bindings and date bounds.
 */
package com.rennenia

import com.rennenia.data.CredentialStore
import com.rennenia.data.DeviceIdentityStore
import com.rennenia.model.AuthState
import com.rennenia.net.HttpJsonClient
import com.rennenia.platform.BlackbirdClient
import com.rennenia.platform.GarminConnectClient
import com.rennenia.platform.XingzheClient
import com.rennenia.stubs.StoredActivity
import com.rennenia.stubs.StubServers
import com.rennenia.sync.Direction
import com.rennenia.sync.ProgressCallback
import com.rennenia.sync.SyncEngine
import com.rennenia.ui.directionFor
import com.rennenia.ui.endOfDayMillis
import com.rennenia.ui.missingPlatforms
import com.rennenia.ui.startOfDayMillis
import com.rennenia.ui.targetOptions
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ClientsAndRulesTest {
    /**
     * The start is one hour before now. Times are compared in whole seconds because FIT timestamps
     * have one-second resolution.
     */
    private val start = System.currentTimeMillis() - 3_600_000L
    private lateinit var fit: File

    @Before
    fun setUp() {
        StubServers.start()
        // A new file is written to the app's cache directory before each test. The 12,345 m set
        // here is the distance read back from the listing.
        fit = File(appContext.cacheDir, "ride.fit").apply { writeBytes(fitBytes(start, 12_345f)) }
    }

    /**
     * This returns the message of the IllegalStateException that block throws. If block returns
     * normally, error() throws an IllegalStateException that this same catch takes. The result is
     * then "not refused", which fails the caller's contains or startsWith check.
     */
    private fun refused(block: () -> Unit): String = try {
        block()
        error("not refused")
    } catch (e: IllegalStateException) {
        e.message.orEmpty()
    }

    @Test
    fun garminLogsInUploadsListsAndDownloads() {
        val user = unique("g")
        StubServers.garmin.addAccount(user, "pass")
        assertTrue(refused { GarminConnectClient.login(user, "wrong") }.contains("用户名或密码错误"))

        val auth = GarminConnectClient.login(user, "pass")
        val client = GarminConnectClient(HttpJsonClient(), AuthState(auth.accessToken, "", 1L))
        client.verifySession()
        client.ensureUploadConsent()
        client.uploadFit(fit)
        // single() also asserts that exactly one activity is listed, which holds because the user
        // name is new to this test.
        val listed = client.listActivities(5).single()
        assertEquals(start / 1000, listed.startTimeMillis / 1000)
        // The 0.5 m tolerance absorbs the float-to-double conversion of 12,345.
        assertEquals(12_345.0, listed.distanceMeters, 0.5)
        assertArrayEquals(fit.readBytes(), client.downloadFit(listed, File(appContext.cacheDir, "down")).readBytes())
    }

    @Test
    fun xingzheLogsInUploadsListsAndDownloads() {
        val user = unique("x")
        StubServers.xingzhe.addAccount(user, "pass")
        assertTrue(refused { XingzheClient(HttpJsonClient()).login(user, "wrong") }.startsWith("行者登录失败"))

        val client = XingzheClient(HttpJsonClient())
        client.login(user, "pass")
        client.uploadFit(fit)
        val listed = client.listActivities(5).single()
        assertEquals(start / 1000, listed.startTimeMillis / 1000)
        assertArrayEquals(fit.readBytes(), client.downloadFit(listed, File(appContext.cacheDir, "down")).readBytes())
    }

    @Test
    fun blackbirdLogsInAndUploads() {
        val user = unique("b")
        val account = StubServers.blackbird.addAccount(user, "pass")
        assertTrue(refused { BlackbirdClient(HttpJsonClient()).login(user, "wrong") }.startsWith("黑鸟登录失败"))

        BlackbirdClient(HttpJsonClient()).apply { login(user, "pass") }.uploadFit(fit)
        // The upload is checked on the stub's own account record, since this client is not asked
        // to list anything.
        assertArrayEquals(fit.readBytes(), account.activities.single().fit)
    }

    @Test
    fun aNon2xxReplyThrowsTheServersMessage() {
        // BackendStub has no order "none", so it replies 404 with this text. The client's
        // exception message must equal it whole.
        assertEquals("订单不存在", refused { HttpJsonClient().getJson("https://sync.example/api/payments/orders/none", emptyMap()) })
    }

    @Test
    fun theDeviceIdIsAStableSha256() {
        val id = DeviceIdentityStore.deviceId(appContext)
        // 64 lowercase hex digits is the length of a SHA-256 digest, and a second call must return
        // the same id.
        assertTrue(id, id.matches(Regex("[0-9a-f]{64}")))
        assertEquals(id, DeviceIdentityStore.deviceId(appContext))
    }

    @Test
    fun oneFailedItemDoesNotStopTheOthers() {
        val store = CredentialStore(appContext)
        // unique() names are not kept, so each user name is found again by account identity in the
        // stub's account map.
        val source = StubServers.igpsport.addAccount(unique("i"), "pass")
        val target = StubServers.xingzhe.addAccount(unique("x"), "pass")
        store.saveIgpsportLogin(StubServers.igpsport.accounts.entries.first { it.value === source }.key, "pass")
        store.saveXingzheLogin(StubServers.xingzhe.accounts.entries.first { it.value === target }.key, "pass")
        // This item goes straight into the list with three bytes that are no FIT file, while the
        // good ride goes through addFit.
        source.activities += StoredActivity("1", "broken", start, 10.0, byteArrayOf(1, 2, 3))
        StubServers.igpsport.addFit(source, "good", fit.readBytes())
        val totals = mutableListOf<Int>()
        // Only the total argument of each progress call is recorded, and the last one must count
        // both items.
        val result = SyncEngine(appContext, store, ProgressCallback { _, _, _, total, _, _, _ -> totals += total })
            .syncByDirection(Direction.IGPSPORT_TO_XINGZHE, 0L, Long.MAX_VALUE)
        // One upload and one failure naming the broken item are expected, and only the good ride
        // reaches the target.
        assertTrue(result, result.contains("上传 1") && result.contains("失败: broken"))
        assertEquals(1, target.activities.size)
        assertEquals(2, totals.last())
    }

    @Test
    fun directionChoicesAndDateRangeRules() {
        // From igpsport there are four targets. blackbird offers none, and directionFor with
        // blackbird as source gives null.
        assertEquals(listOf("onelap", "xingzhe", "garmin", "blackbird"), targetOptions("igpsport"))
        assertEquals(emptyList<String>(), targetOptions("blackbird"))
        assertNull(directionFor("blackbird", "igpsport"))
        assertEquals(Direction.GARMIN_TO_XINGZHE, directionFor("garmin", "xingzhe"))
        assertEquals(listOf("Garmin Connect", "黑鸟"), missingPlatforms(Direction.GARMIN_TO_BLACKBIRD, true, true, true, false, false))
        // The end of a day is its last millisecond, 86,400,000 − 1 ms after its start.
        assertEquals(24 * 3_600_000L - 1, "2026-03-01".endOfDayMillis() - "2026-03-01".startOfDayMillis())
        // A day that does not exist gives 0 as the start, and text that is no date gives
        // Long.MAX_VALUE as the end. These are the same bounds the sync tests pass for a whole
        // range.
        assertEquals(0L, "2026-02-30".startOfDayMillis())
        assertEquals(Long.MAX_VALUE, "tomorrow".endOfDayMillis())
    }
}
