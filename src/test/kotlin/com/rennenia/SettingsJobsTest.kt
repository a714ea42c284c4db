/*
 * These tests drive the settings tab to bind and clear each platform account, checking
 * CredentialStore after every step. Password platforms go through bindByPassword: a refused
 * attempt stores nothing, a right one stores the binding, and clearing removes it. For the two web
 * logins, the test takes the activity intent the settings button fired and builds that activity
 * with Robolectric. It then calls the activity's WebViewClient by hand with the URL or cookie a
 * finished login would give, instead of loading a page.
 */
package com.rennenia

import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.lifecycle.Lifecycle
import com.rennenia.data.CredentialStore
import com.rennenia.stubs.AccountBook
import com.rennenia.stubs.StubServers
import com.rennenia.ui.GarminLoginActivity
import com.rennenia.ui.OnelapLoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class SettingsJobsTest : ScreenTest() {
    /**
     * This is a getter, so each read builds a new CredentialStore over the app's saved data.
     */
    private val store get() = CredentialStore(appContext)

    /** Binds with a wrong password (refused), then the right one, then clears the binding. */
    private fun bindByPassword(key: String, title: String, stub: AccountBook, bound: () -> Boolean) {
        // Field tags and button texts are built from key and title, so each platform's settings
        // must follow this naming.
        val user = unique(key)
        stub.addAccount(user, "right-pass")
        tab("设置")
        type("${key}_name", user)
        type("${key}_password", "wrong-pass")
        click("绑定$title")
        // The refusal is awaited on screen before the store is checked, since the result arrives
        // asynchronously.
        waitText("登录失败")
        assertFalse(bound())

        type("${key}_password", "right-pass")
        click("绑定$title")
        waitText("$title 已绑定")
        assertTrue(bound())

        click("清除$title")
        waitText("$title 已清除")
        assertFalse(bound())
    }

    @Test
    fun bindAndClearIgpsport() = bindByPassword("igpsport", "iGPSport", StubServers.igpsport) { store.hasIgpsportLogin() }

    @Test
    fun bindAndClearXingzhe() = bindByPassword("xingzhe", "行者", StubServers.xingzhe) { store.hasXingzheLogin() }

    @Test
    fun bindAndClearBlackbird() = bindByPassword("blackbird", "黑鸟", StubServers.blackbird) { store.hasBlackbirdLogin() }

    private fun comeBackToTheApp() {
        // This steps MainActivity back through STARTED to RESUMED, as after returning from the
        // login activity, before its status is read.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        compose.waitForIdle()
    }

    private fun webViewOf(activity: android.app.Activity): WebView {
        // The loop descends through first children until it finds a WebView. A first-child chain
        // without one ends in a ClassCastException.
        var view = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
        while (view !is WebView) view = (view as ViewGroup).getChildAt(0)
        return view
    }

    @Test
    fun bindOnelapThroughItsWebLoginAndClearIt() {
        val user = unique("onelap")
        StubServers.onelap.addAccount(user, "pass")
        tab("设置")
        click("网页登录绑定顽鹿")
        // nextStartedActivity takes the intent the button fired. The test checks that it targets
        // OnelapLoginActivity, then builds that activity from it.
        val intent = shadowOf(appContext).nextStartedActivity
        assertEquals(OnelapLoginActivity::class.java.name, intent.component!!.className)

        val login = Robolectric.buildActivity(OnelapLoginActivity::class.java, intent).setup().get()
        val web = webViewOf(login)
        val token = StubServers.onelap.webLoginToken(user)
        // The page-start call carries the stub's token in the tk parameter, and the activity alone
        // must store it.
        shadowOf(web).webViewClient.onPageStarted(web, "https://u.onelap.cn/analysisPage?tk=$token", null)
        assertEquals(token, store.onelapAuth().token)

        comeBackToTheApp()
        waitText("已绑定")
        click("清除顽鹿")
        assertFalse(store.hasOnelapAuth())
    }

    @Test
    fun bindGarminByPasswordOrWebLoginAndClearIt() {
        val user = unique("garmin")
        StubServers.garmin.addAccount(user, "right-pass")
        tab("设置")
        click("账号密码登录")
        type("garmin_name", user)
        type("garmin_password", "wrong-pass")
        click("登录 Garmin Connect")
        waitText("用户名或密码错误")
        assertFalse(store.hasGarminAuth())

        type("garmin_password", "right-pass")
        click("登录 Garmin Connect")
        waitText("Garmin Connect 已绑定")
        assertEquals(user, store.garminUsername())
        assertTrue(store.garminAuth().token.isNotEmpty())

        click("清除 Garmin Connect")
        waitText("Garmin Connect 已清除")
        assertFalse(store.hasGarminAuth())

        click("网页登录")
        val intent = shadowOf(appContext).nextStartedActivity
        val login = Robolectric.buildActivity(GarminLoginActivity::class.java, intent).setup().get()
        // The session cookie is set for the Connect domain before the page-finished call, so the
        // activity can find it then.
        CookieManager.getInstance().setCookie("https://connect.garmin.com", StubServers.garmin.webSessionCookie(user))
        val web = webViewOf(login)
        shadowOf(web).webViewClient.onPageFinished(web, "https://connect.garmin.com/app/home")
        // waitFor keeps the main looper running until the auth is saved, rather than checking at
        // once.
        waitFor { store.hasGarminAuth() }
        assertTrue(store.garminAuth().cookieHeader.startsWith("SESSIONID="))
    }
}
