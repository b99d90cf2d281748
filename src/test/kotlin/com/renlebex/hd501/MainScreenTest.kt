/*
 * Checks the launcher's start and main screen against the per-test API server. These checks are
 * the init info stored after start, the retry alert when the server cannot be reached, the
 * proxy-mode alert and the routing preference it writes, the user centre's rows and a notice shown
 * once for each id. startMain waits until init_info holds "2", so every test here begins after the
 * start request has been answered.
 */
package com.renlebex.hd501

import android.content.DialogInterface
import android.view.View
import android.widget.ListView
import com.renlebex.hd501.ui.LineActivity
import com.renlebex.hd501.ui.MainActivity
import com.renlebex.hd501.ui.UserActivity
import com.renlebex.hd501.util.AngConfigManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class MainScreenTest : AppTestBase() {

    @Test
    fun startStoresTheInfoAndShowsTheMainScreen() {
        val main = startMain().get()
        // The start answer stores api_lines under the server root and sets SUB_INSTALL_TIME; the
        // screen shows the no-line label, the default mode and the connect button.
        assertEquals(server.root + "/api/lines", kv("api_lines"))
        assertNotEquals("", kv("SUB_INSTALL_TIME"))
        val shown = screenTexts(main)
        assertTrue(shown.toString(), shown.containsAll(listOf("当前线路: 请选择线路", "智能加速", "立即连接")))
    }

    @Test
    fun startWithTheServerDownOffersARetry() {
        // Stopping the server before the build makes the start fail and show the retry alert.
        server.stop()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        waitUntil("retry alert") { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals("网络连接失败，请检查网络后重试", dialogMessage())
        // A new server on a new port is started and api_root is pointed at it before retry is
        // pressed, so the retry reaches it and stores the init info.
        server = stubs.server.ApiServer().start()
        com.renlebex.hd501.ui.CommUrlApi.setLocalKV(app, "api_root", server.root)
        press(DialogInterface.BUTTON_POSITIVE)
        waitUntil("init info after retry") { kv("init_info") == "2" }
    }

    @Test
    fun proxyModeIsChosenInItsAlertAndStored() {
        val main = startMain().get()
        // The positive button sets 全局加速 with pref_routing_mode "0"; the negative one sets 智能加速
        // with "3".
        main.proxyMode.performClick()
        press(DialogInterface.BUTTON_POSITIVE)
        assertEquals("全局加速", main.proxyMode.text.toString())
        assertEquals("0", AngConfigManager.app.defaultDPreference.getPrefString("pref_routing_mode", ""))
        main.proxyMode.performClick()
        press(DialogInterface.BUTTON_NEGATIVE)
        assertEquals("智能加速", main.proxyMode.text.toString())
        assertEquals("3", AngConfigManager.app.defaultDPreference.getPrefString("pref_routing_mode", ""))
    }

    @Test
    fun userCentreOpensWithItsRows() {
        val main = startMain().get()
        viewWithText(main, "我的").performClick()
        val intent = nextActivity(main)!!
        assertEquals(UserActivity::class.java.name, intent.component!!.className)
        val user = open(UserActivity::class.java, intent)
        val rows = find(user.window.decorView) { it is ListView } as ListView
        // The user centre has four rows, the first being VIP会员.
        assertEquals(4, rows.adapter.count)
        assertTrue(texts(rows.adapter.getView(0, null, rows)).contains("VIP会员"))
    }

    @Test
    fun aNewNoticeShowsOnce() {
        val controller = startMain()
        val main = controller.get()
        assertTrue(viewWithText(main, "欢迎使用，线路已全部更新").visibility == View.VISIBLE)
        // A click on the notice hides it, and it stays hidden after a resume.
        viewWithText(main, "欢迎使用，线路已全部更新").performClick()
        controller.pause().resume()
        assertFalse(viewWithText(main, "欢迎使用，线路已全部更新").visibility == View.VISIBLE)

        // the same id again shows nothing; a new id shows once more
        AngApplication.NoticeTask().getUpdate(main, kv("api_notice"))
        controller.pause().resume()
        assertFalse(viewWithText(main, "欢迎使用，线路已全部更新").visibility == View.VISIBLE)
        server.notice = org.json.JSONObject().put("result", 1).put("id", 2).put("action", "").put("message", "新公告")
        AngApplication.NoticeTask().getUpdate(main, kv("api_notice"))
        controller.pause().resume()
        assertTrue(viewWithText(main, "新公告").visibility == View.VISIBLE)
        // a notice without some of its keys is still taken
        server.notice = org.json.JSONObject().put("id", 3).put("message", "另一公告")
        AngApplication.NoticeTask().getUpdate(main, kv("api_notice"))
        controller.pause().resume()
        assertTrue(viewWithText(main, "另一公告").visibility == View.VISIBLE)
    }
}
