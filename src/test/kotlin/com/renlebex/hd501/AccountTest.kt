/*
 * Drives the account screens through the real activities against the API server that AppTestBase
 * starts for each test. The account screens covered are LoginActivity's register and login form,
 * its local checks and the server's refusal, the forgot-password link and the user centre. Each
 * test finds views by hint or shown text and clicks them. It then pumps the main looper with
 * waitUntil until the background request's effect appears, and reads what the app stored through
 * kv().
 */
package com.renlebex.hd501

import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ListView
import com.renlebex.hd501.ui.CommUrlApi
import com.renlebex.hd501.ui.FaqActivity
import com.renlebex.hd501.ui.FreeActivity
import com.renlebex.hd501.ui.LoginActivity
import com.renlebex.hd501.ui.UserActivity
import com.renlebex.hd501.ui.VipActivity
import com.renlebex.hd501.ui.WebActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.text.SimpleDateFormat
import java.util.Date

class AccountTest : AppTestBase() {

    /**
     * Both fields are found by their hint, not by id, and both are overwritten on each call, so a
     * later submit never keeps an earlier value; the button is matched by its exact text, which
     * for login holds five spaces.
     */
    private fun submit(login: LoginActivity, account: String, password: String, button: String) {
        (find(login.window.decorView) { it is EditText && it.hint == "输入账号" } as EditText).setText(account)
        (find(login.window.decorView) { it is EditText && it.hint == "输入密码" } as EditText).setText(password)
        viewWithText(login, button).performClick()
    }

    @Test
    fun registerThenLogIn() {
        val signUp = open(LoginActivity::class.java)
        val password = find(signUp.window.decorView) { it is EditText && it.hint == "输入密码" } as EditText
        // The password field must mask its input before anything is typed.
        assertTrue(password.transformationMethod is PasswordTransformationMethod)
        submit(signUp, "newuser01", "secret1", "注册并登录")
        // The activity finishing is the sign that the request succeeded and its answer was stored;
        // waitUntil fails after ten seconds.
        waitUntil("register") { signUp.isFinishing }
        // The token the server issued to newuser01 must be the one stored, and api_vips comes from
        // the same answer as the server root plus "/api/vips".
        val token = server.users["newuser01"]!!.token
        assertEquals(token, kv("user_token"))
        assertEquals("newuser01", kv("user_nick"))
        assertEquals(server.root + "/api/vips", kv("api_vips"))

        // Logging out empties the stored user, so the second LoginActivity starts logged out and
        // the check below proves login stores the same token again.
        CommUrlApi.logout(app)
        val login = open(LoginActivity::class.java)
        submit(login, "newuser01", "secret1", "登     录")
        waitUntil("login") { login.isFinishing }
        assertEquals(token, kv("user_token"))
    }

    @Test
    fun loginChecksLengthsLocallyAndShowsTheServersRefusal() {
        register("tester01")
        CommUrlApi.logout(app)
        val login = open(LoginActivity::class.java)
        // "abc" has 3 characters, below the 6 to 30 allowed, and an empty password is refused too;
        // neither check sends /api/login, which the request log confirms.
        submit(login, "abc", "secret1", "登     录")
        assertEquals("账号格式错误，账号须为6-30个字符", dialogMessage())
        submit(login, "tester01", "", "登     录")
        assertEquals("密码不能为空", dialogMessage())
        assertFalse(server.requests.contains("/api/login"))

        // A wrong password does reach the server; its refusal shows as a dialog, the screen stays
        // open and user_token stays "".
        submit(login, "tester01", "wrongpass", "登     录")
        waitUntil("refusal") { dialogMessage() == "账号或密码错误" }
        assertFalse(login.isFinishing)
        assertEquals("", kv("user_token"))
    }

    @Test
    fun forgotPasswordOpensItsPageInTheApp() {
        startMain()
        val login = open(LoginActivity::class.java)
        viewWithText(login, "忘记密码?").performClick()
        val page = nextActivity(login)!!
        assertEquals(WebActivity::class.java.name, page.component!!.className)
        assertEquals(server.root + "/web/forgot", page.getStringExtra("url"))
        // the page, below the header, ends at the bottom edge
        val web = find(open(WebActivity::class.java, page).window.decorView) { it is android.webkit.WebView }!!
        // The web view's top margin plus its height must fit in its parent, so the page sits below
        // the header without running past the bottom edge.
        val params = web.layoutParams as FrameLayout.LayoutParams
        assertTrue(params.topMargin + params.height <= (web.parent as View).height)
    }

    @Test
    fun userCentreShowsTheUserOpensItsRowsAndLogsOut() {
        val user = register("tester01")
        val centre = open(UserActivity::class.java)
        waitUntil("user info") { screenTexts(centre).contains("tester01") }
        assertEquals(View.VISIBLE, viewWithText(centre, "tester01").visibility)
        // endtime is in seconds, so it is multiplied by 1000 for Date and formatted in the default
        // zone, as the centre's label is expected to be.
        val expiry = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(user.endtime * 1000))
        assertTrue(screenTexts(centre).contains("免费到期: $expiry"))

        val rows = find(centre.window.decorView) { it is ListView } as ListView
        // Each row is clicked in turn and the intent it started is collected, so the list must map
        // rows 0 to 3 to VIP, free, FAQ and web pages in that order.
        val opened = (0 until rows.adapter.count).map {
            rows.performItemClick(null, it, 0)
            nextActivity(centre)!!
        }
        assertEquals(listOf(VipActivity::class.java.name, FreeActivity::class.java.name,
            FaqActivity::class.java.name, WebActivity::class.java.name), opened.map { it.component!!.className })
        assertEquals(server.root + "/api/faq", kv("api_faq"))
        assertEquals(server.root + "/web/help", opened[3].getStringExtra("url"))

        viewWithText(centre, "注销登录").performClick()
        // After logout the login button shows again, the token is "" and the account name is gone
        // from the screen.
        waitUntil("logged out") { viewWithText(centre, "注册/登录").visibility == View.VISIBLE }
        assertEquals("", kv("user_token"))
        assertFalse(screenTexts(centre).contains("tester01"))
    }
}
