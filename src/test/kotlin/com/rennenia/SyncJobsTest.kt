/*
 * These tests run sync jobs end to end. Accounts are made at the StubServers hosts and bound
 * straight in CredentialStore, and rides are added with fitBytes. A run begins from the sync
 * screen or from SyncForegroundService.start. Robolectric does not run a started service by
 * itself, so runStartedService takes the intent the app sent and drives onStartCommand. It then
 * waits until a new history entry marks the run's end. Tests check the rides at the target, the
 * screen's history and log, the free-sync count kept by the backend stub, and cancelling through
 * the service's cancel action.
 */
package com.rennenia

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import com.rennenia.data.CredentialStore
import com.rennenia.data.DeviceIdentityStore
import com.rennenia.data.DiagnosticLogStore
import com.rennenia.model.AuthState
import com.rennenia.stubs.AccountBook
import com.rennenia.stubs.StubAccount
import com.rennenia.stubs.StubServers
import com.rennenia.sync.Direction
import com.rennenia.sync.SyncForegroundService
import com.rennenia.sync.SyncStateStore
import com.rennenia.ui.AppTab
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class SyncJobsTest : ScreenTest() {
    private val store get() = CredentialStore(appContext)
    /**
     * One day is 86,400,000 ms.
     */
    private val day = 24 * 60 * 60 * 1000L

    /** A fresh account at the platform's stand-in, bound in the app as its settings would bind it. */
    private fun bound(platform: String): StubAccount {
        val user = unique(platform)
        // Any name not listed here falls to the blackbird stub.
        val stub: AccountBook = when (platform) {
            "igpsport" -> StubServers.igpsport
            "onelap" -> StubServers.onelap
            "xingzhe" -> StubServers.xingzhe
            "garmin" -> StubServers.garmin
            else -> StubServers.blackbird
        }
        // Garmin is saved with a token from logging in at the stub directly. The !! fails the test
        // if that login is refused.
        val account = stub.addAccount(user, "pass")
        when (platform) {
            "igpsport" -> store.saveIgpsportLogin(user, "pass")
            "onelap" -> store.saveOnelapAuth(AuthState(StubServers.onelap.webLoginToken(user), "", 1L))
            "xingzhe" -> store.saveXingzheLogin(user, "pass")
            "garmin" -> store.saveGarminLogin(user, "pass", stub.login(user, "pass")!!.token, "", "")
            else -> store.saveBlackbirdLogin(user, "pass")
        }
        return account
    }

    private fun ride(stub: AccountBook, account: StubAccount, daysAgo: Int) =
        stub.addFit(account, "ride${account.activities.size}", fitBytes(System.currentTimeMillis() - daysAgo * day, 20_000f + daysAgo))

    /**
     * Runs the sync service with the intent the app started, as the system would, to its end. The
     * service asks for that intent again, not for none, should its process be killed meanwhile.
     */
    private fun runStartedService() {
        // peek waits without taking the intent, and nextStartedService then takes it.
        compose.waitUntil(10_000) { shadowOf(appContext).peekNextStartedService() != null }
        val intent = shadowOf(appContext).nextStartedService
        // The history size is recorded before the run, and a larger size afterwards marks the
        // run's end.
        val before = SyncStateStore.readHistory(appContext).size
        val service = Robolectric.buildService(SyncForegroundService::class.java, intent).create().get()
        assertEquals(Service.START_REDELIVER_INTENT, service.onStartCommand(intent, 0, 1))
        waitFor(60) { SyncStateStore.readHistory(appContext).size > before }
    }

    /**
     * single() fails if the app has posted more than one notification.
     */
    private fun notification() =
        shadowOf(appContext.getSystemService(NotificationManager::class.java)).allNotifications.single()

    @Test
    fun theAppOpensOnItsTabs() {
        // Every tab title must appear on the first screen.
        AppTab.entries.forEach { assertTrue(it.title, shows(it.title)) }
        assertTrue(shows("开始同步"))
        tab(AppTab.Settings.title)
        waitText("绑定iGPSport")
    }

    @Test
    fun pickSourceTargetAndDates() {
        // Each tag click rewrites the direction label. Changing the source to garmin keeps
        // blackbird as the target.
        clickTag("source_xingzhe")
        waitText("行者 → 顽鹿")
        clickTag("target_blackbird")
        waitText("行者 → 黑鸟")
        clickTag("source_garmin")
        waitText("Garmin Connect → 黑鸟")
        type("start_date", "2026-01-01")
        type("end_date", "2026-01-31")
        waitText("2026-01-31")
        // Leaving for settings and coming back must keep the chosen direction and both dates.
        click("去设置")
        waitText("网页登录绑定顽鹿")
        tab("同步")
        waitText("Garmin Connect → 黑鸟")
        assertTrue(shows("2026-01-01") && shows("2026-01-31"))
    }

    @Test
    fun syncCopiesTheRidesInRangeThenSkipsThemAndShowsLogAndHistory() {
        val igpsport = bound("igpsport")
        val onelap = bound("onelap")
        ride(StubServers.igpsport, igpsport, 1)
        ride(StubServers.igpsport, igpsport, 2)
        // The 30-day-old ride is the one expected to be left out, while the two recent rides are
        // copied.
        ride(StubServers.igpsport, igpsport, 30)
        // The activity is recreated after binding, so the screen starts with the bindings just
        // stored.
        compose.activityRule.scenario.recreate()

        click("开始同步")
        // Starting uses one free sync, so with BackendStub's limit of 3, 2 remain.
        waitText("剩余 2 次")
        runStartedService()
        assertEquals(2, onelap.activities.size)
        // The target copy is matched by start time, so the order of the target's list does not
        // matter.
        assertArrayEquals(igpsport.activities[0].fit, onelap.activities.first { it.startMillis == igpsport.activities[0].startMillis }.fit)
        waitText("iGPSport → 顽鹿 · 成功 · 上传 2 跳过 0 失败 0")
        // After the run the notification is no longer ongoing and has no action buttons.
        waitFor { notification().flags and Notification.FLAG_ONGOING_EVENT == 0 }
        assertTrue(notification().actions.isNullOrEmpty())

        click("开始同步")
        waitText("剩余 1 次")
        // The second run finds both rides already at the target and skips them, so the count stays
        // at two.
        runStartedService()
        assertEquals(2, onelap.activities.size)
        waitText("上传 0 跳过 2 失败 0")

        click("清除日志")
        waitText("暂无日志")
        assertTrue(shows("暂无记录"))
    }

    @Test
    fun everyDirectionCopiesFromItsSourceToItsTarget() {
        // Every static String field of Direction is read by reflection, so a new direction is
        // included without being listed here.
        val directions = Direction::class.java.declaredFields
            .filter { it.type == String::class.java && java.lang.reflect.Modifier.isStatic(it.modifiers) }
            .map { it.get(null) as String }
        assertEquals(16, directions.size)
        for (direction in directions) {
            // Each value has the form source_to_target, using the platform keys that bound()
            // takes.
            val (sourceName, targetName) = direction.split("_to_")
            val source = bound(sourceName)
            val target = bound(targetName)
            // The source's stub is found by account identity. blackbird is left out of this list,
            // as it offers no targets.
            val stub = listOf(StubServers.igpsport, StubServers.onelap, StubServers.xingzhe, StubServers.garmin)
                .first { source in it.accounts.values }
            ride(stub, source, 1)
            SyncForegroundService.start(appContext, direction, 0L, Long.MAX_VALUE)
            runStartedService()
            // The first history entry is taken as this run's result.
            val result = SyncStateStore.readHistory(appContext).first()
            assertTrue("$direction: ${result.result}", result.success)
            assertEquals(direction, result.direction)
            // Both accounts are fresh for each direction, so single() holds on both sides and the
            // bytes must match exactly.
            assertArrayEquals(direction, source.activities.single().fit, target.activities.single().fit)
        }
    }

    @Test
    fun aMissingBindingStopsTheStartAndFailsTheRun() {
        click("开始同步")
        // With nothing bound, the toast names both missing platforms, no service starts, and no
        // free sync is used.
        assertEquals("请先到设置绑定：iGPSport、顽鹿", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(appContext).nextStartedService)
        assertEquals(0, StubServers.backend.usedSyncs(DeviceIdentityStore.deviceId(appContext)))
        click("去设置")
        waitText("绑定iGPSport")

        // Starting the service directly skips the screen's check, so the job itself must fail and
        // record why.
        SyncForegroundService.start(appContext, Direction.IGPSPORT_TO_ONELAP, 0L, Long.MAX_VALUE)
        runStartedService()
        val history = SyncStateStore.readHistory(appContext).first()
        assertFalse(history.success)
        assertTrue(history.result, history.result.contains("iGPSport 未绑定"))
    }

    @Test
    fun theFourthSyncOfADeviceIsRefused() {
        bound("igpsport")
        bound("onelap")
        compose.activityRule.scenario.recreate()
        // Three clicks use up the free syncs (2, 1 and 0 remaining). Their started intents are
        // cleared, since these runs are never executed.
        repeat(3) { index ->
            click("开始同步")
            waitText("剩余 ${2 - index} 次")
            compose.waitUntil(10_000) { shadowOf(appContext).peekNextStartedService() != null }
            shadowOf(appContext).clearStartedServices()
        }
        click("开始同步")
        // The fourth start is refused, and no service intent is sent.
        waitText("免费同步次数已用完")
        assertNull(shadowOf(appContext).nextStartedService)
    }

    @Test
    fun stopFromTheNotificationCancelsAtOnceAndTheWorkerGoesNoFurther() {
        val igpsport = bound("igpsport")
        val onelap = bound("onelap")
        repeat(3) { ride(StubServers.igpsport, igpsport, 1) }
        // The job is expected to stop at this path: hold.arrived is awaited below as the sign it
        // got there, and release is counted down in finally.
        val hold = StubServers.Hold("prod.zh.igpsport.com/service/web-gateway/web-analyze/activity/queryMyActivity")
        StubServers.hold = hold
        try {
            SyncForegroundService.start(appContext, Direction.IGPSPORT_TO_ONELAP, 0L, Long.MAX_VALUE)
            val controller = Robolectric.buildService(SyncForegroundService::class.java, shadowOf(appContext).nextStartedService)
                .create().startCommand(0, 1)
            assertTrue(hold.arrived.await(20, TimeUnit.SECONDS))
            controller.withIntent(Intent(appContext, SyncForegroundService::class.java).setAction(SyncForegroundService.ACTION_CANCEL))
                .startCommand(0, 2)
            // Cancelling updates the stage at once, while the worker is still held.
            assertEquals("已取消", SyncStateStore.read(appContext).stage)
            assertFalse(SyncStateStore.read(appContext).running)
            assertTrue(shadowOf(controller.get()).isStoppedBySelf)
            controller.destroy()
        } finally {
            StubServers.hold = null
            hold.release.countDown()
        }
        // The worker logs its finish only after the release. The stage must still read cancelled,
        // no history entry is written, and nothing reaches the target.
        waitFor { DiagnosticLogStore.read(appContext).contains("finish direction=") }
        assertEquals("已取消", SyncStateStore.read(appContext).stage)
        assertTrue(SyncStateStore.readHistory(appContext).isEmpty())
        assertEquals(0, onelap.activities.size)
    }
}
