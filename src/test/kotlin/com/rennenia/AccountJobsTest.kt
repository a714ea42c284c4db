/*
 * Drives the account tab end to end against stub servers. It covers login with a wrong and then a
 * correct password, registration with a short and then a valid password, password reset by token,
 * logout, order status, and upload of the diagnostic log. Each test uses a unique email so
 * accounts cannot clash. Accounts are set up directly through BackendAuthClient, and outcomes are
 * checked both on screen and in UserSessionStore or the stub backend.
 */
package com.rennenia

import android.content.Intent
import com.rennenia.data.UserSessionStore
import com.rennenia.net.BackendAuthClient
import com.rennenia.stubs.StubServers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AccountJobsTest : ScreenTest() {
    /**
     * Creates accounts and checks passwords directly, outside the UI.
     */
    private val backend = BackendAuthClient("https://sync.example")

    private fun login(email: String, password: String) {
        tab("账号")
        type("邮箱", email)
        type("密码", password)
        click("登录", 1)
    }

    @Test
    fun logInShowsTheAccountAndAWrongPasswordIsRefused() {
        val email = unique("rider") + "@mail.test"
        backend.register(email, "secret1")
        login(email, "wrong-password")
        waitText("邮箱或密码错误")
        assertFalse(UserSessionStore(appContext).read().isLoggedIn())

        // Only the password is retyped; the email field keeps its earlier value.
        type("密码", "secret1")
        click("登录", 1)
        waitText("已登录")
        assertTrue(shows(email))
        assertEquals(email, UserSessionStore(appContext).read().email)
    }

    @Test
    fun registerThenLogsIn() {
        val email = unique("new") + "@mail.test"
        tab("账号")
        click("注册")
        type("邮箱", email)
        type("密码", "123")
        click("注册并登录")
        // A 3-character password is refused before any login happens.
        waitText("密码至少 6 位")

        type("密码", "secret12")
        click("注册并登录")
        waitText("已登录")
        assertTrue(backend.login(email, "secret12").accessToken.isNotEmpty())
    }

    @Test
    fun resetPasswordWithTheMailedToken() {
        val email = unique("lost") + "@mail.test"
        backend.register(email, "oldpass1")
        tab("账号")
        click("找回")
        // The surrounding spaces check that the email is trimmed, because the stub keys tokens by
        // the bare address.
        type("邮箱", " $email ")
        click("发送重置邮件")
        waitText("重置邮件已发送")
        // The stub keeps the reset token that it would have mailed.
        val token = StubServers.backend.resetTokenFor(email)!!

        type("重置令牌", "not-the-token")
        type("新密码", "newpass1")
        click("重置密码")
        waitText("重置令牌无效")

        type("重置令牌", token)
        click("重置密码")
        waitText("密码已重置")
        assertTrue(backend.login(email, "newpass1").accessToken.isNotEmpty())
    }

    @Test
    fun logOut() {
        val email = unique("out") + "@mail.test"
        backend.register(email, "secret1")
        login(email, "secret1")
        waitText("已登录")
        click("退出登录")
        waitText("找回")
        assertFalse(UserSessionStore(appContext).read().isLoggedIn())
    }

    @Test
    fun freeSyncsPriceAndAlipayOrderStayUnpaidUntilTheBackendSaysSo() {
        tab("账号")
        // A new device starts with 3 free syncs, none of them used.
        waitText("免费同步：已用 0/3，剩余 3")
        assertTrue(shows("运动同步高级版：19.90 CNY"))
        click("支付宝支付")
        waitText("订单号：")
        // The order is created in a coroutine, so the test waits up to 10 seconds for the pay page
        // to start.
        compose.waitUntil(10_000) { shadowOf(appContext).peekNextStartedActivity() != null }
        val payPage = shadowOf(appContext).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, payPage.action)
        // The order number is the last path segment of the opened pay URL.
        val orderNo = payPage.data.toString().substringAfterLast("/")

        click("刷新订单状态")
        waitText("未支付")
        // An unpaid order leaves the free-sync count unchanged.
        assertTrue(shows("免费同步：已用 0/3"))

        StubServers.backend.markPaid(orderNo)
        click("刷新订单状态")
        waitText("已支付")
        waitText("已购买高级版")
    }

    @Test
    fun uploadTheDiagnosticLogOfTheSignedInAccount() {
        val email = unique("diag") + "@mail.test"
        backend.register(email, "secret1")
        login(email, "secret1")
        waitText("已登录")
        click("上传诊断日志")
        waitText("诊断日志已上传")
        val log = StubServers.backend.diagnosticLogs.getValue(email).single()
        // The uploaded log must contain the entry that MainActivity writes in onCreate.
        assertTrue(log.contains("main activity created"))
    }
}
