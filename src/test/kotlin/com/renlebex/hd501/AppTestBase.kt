package com.renlebex.hd501

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.TextView
import com.renlebex.hd501.ui.CommUrlApi
import com.renlebex.hd501.ui.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import stubs.server.ApiServer

/**
 * Each test runs the app against a fresh API server stand-in on a free local port.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    lateinit var server: ApiServer
    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        server = ApiServer().start()
        CommUrlApi.setLocalKV(app, "api_root", server.root)
        // the app's process-wide state, kept by the sandbox between tests
        isNeedShowNotice = true
        lastReloadAd = 0
    }

    @After
    fun stopServer() {
        server.stop()
    }

    fun kv(key: String) = CommUrlApi.getLocalKV(app, key)

    /** Runs the main looper until cond holds; background tasks run on their own threads. */
    fun waitUntil(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(10)
        }
    }

    /** The launcher as the app starts it, once the init info is stored. */
    fun startMain(): ActivityController<MainActivity> {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        waitUntil("init info") { kv("init_info") == "2" }
        return main
    }

    /** Registers an account on the server and stores its user keys, as LoginActivity does. */
    fun register(account: String = "tester01"): ApiServer.User {
        val answer = CommUrlApi.doRegister(app, account, "", "secret1")
        CommUrlApi.setLocalKV(app, "user_token", org.json.JSONObject(answer).getString("token"))
        CommUrlApi.updateUserInfo(app, answer)
        return server.users[account]!!
    }

    /**
     * Reloads a screen's list as a return to it with request code 10087 does, and checks that its
     * rows change only on the main thread, when the task posts, never while its worker runs.
     */
    fun assertReloadsOnMainThread(screen: Activity, list: AbsListView, path: String) {
        val first = list.adapter.getItem(0)
        val asked = server.requests.count { it == path }
        shadowOf(screen).callOnActivityResult(10087, Activity.RESULT_OK, null)
        val end = System.currentTimeMillis() + 10000
        while (server.requests.count { it == path } == asked && System.currentTimeMillis() < end) Thread.sleep(10)
        Thread.sleep(500)
        assertSame(first, list.adapter.getItem(0))
        waitUntil("reload of $path") { list.adapter.getItem(0) !== first }
    }

    fun <T : Activity> open(cls: Class<T>, intent: Intent? = null): T {
        val activity = Robolectric.buildActivity(cls, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    fun dialogMessage(): String = shadowOf(dialog()).message.toString()

    fun press(which: Int) {
        dialog().getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun nextActivity(from: Activity): Intent? = shadowOf(from).nextStartedActivity

    fun assertOpens(cls: Class<*>, from: Activity) {
        assertEquals(cls.name, nextActivity(from)?.component?.className)
    }

    /** Every text shown in a view tree. */
    fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun screenTexts(activity: Activity): List<String> = texts(activity.window.decorView)

    fun viewWithText(activity: Activity, text: String): View = find(activity.window.decorView) {
        it is TextView && it.text.toString() == text
    } ?: throw AssertionError("no view shows $text: " + screenTexts(activity))

    fun find(view: View, match: (View) -> Boolean): View? {
        if (match(view)) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), match)?.let { return it }
        return null
    }
}
