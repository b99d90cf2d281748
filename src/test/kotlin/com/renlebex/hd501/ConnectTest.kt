/*
 * Runs the connect path of the app under Robolectric. It covers choosing a line, loading that
 * line's servers into AngConfigManager, VPN consent, starting AngVpnService and checking what
 * ProxyCore runs, with the free-time and VIP gates, tcping, subscription import and the options
 * menu around it. ShadowVpnBuilder replaces VpnService.Builder so that the service can build its
 * interface in the sandbox. startOnALine writes the keys a line choice leaves and resumes the main
 * screen. consentAndStart then plays toggle, the consent result and the started service intent in
 * that order, and connect builds and starts that service before waiting for
 * MainActivity.isRunning.
 */
package com.renlebex.hd501

import android.app.Activity
import android.content.DialogInterface
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.widget.EditText
import android.widget.ListView
import com.renlebex.hd501.service.AngVpnService
import com.renlebex.hd501.ui.CommUrlApi
import com.renlebex.hd501.ui.ImportConfigViaSubAsyncAction
import com.renlebex.hd501.ui.LineActivity
import com.renlebex.hd501.ui.LoginActivity
import com.renlebex.hd501.ui.MainActivity
import com.renlebex.hd501.ui.VipActivity
import com.renlebex.hd501.util.AngConfigManager
import com.renlebex.hd501.util.Utils
import org.jetbrains.anko.doAsync
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowAlertDialog
import proxycore.ProxyCore
import java.io.File
import java.net.ServerSocket

/**
 * The interface is the host's part: here establish() gives a plain file in its place, and the
 * package manager's check of an app is left out.
 */
@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @Implementation
    fun verifyApp(packageName: String) {
    }

    /**
     * Each call makes a new temp file and opens it read-write, so the service gets a usable
     * descriptor without a real interface.
     */
    @Implementation
    fun establish(): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE)
}

/**
 * Registering the shadow on the class makes every test here use it, which connect() needs for
 * establish().
 */
@Config(shadows = [ShadowVpnBuilder::class])
class ConnectTest : AppTestBase() {

    /**
     * A registered user on the main screen with the servers of line 101: what LineActivity's
     * SwitchNodeTask does for it, then the return to the main screen.
     */
    private fun startOnALine(): ActivityController<MainActivity> {
        register("tester01")
        val main = startMain()
        CommUrlApi.setLocalKV(app, "area_id", "101")
        CommUrlApi.setLocalKV(app, "area_name", "香港")
        CommUrlApi.setLocalKV(app, "country_id", "1")
        CommUrlApi.switchNode(app, CommUrlApi.getNode(app))
        CommUrlApi.setLocalKV(app, "init_node", "2")
        main.pause().resume()
        waitUntil("servers") { AngConfigManager.configs.vmess.size == 2 }
        return main
    }

    /** toggle(), the VPN consent, and the service that the app starts. */
    private fun connect(main: MainActivity) =
        Robolectric.buildService(AngVpnService::class.java, consentAndStart(main)).create().startCommand(0, 1)
            .also { waitUntil("connected") { main.isRunning } }

    private fun consentAndStart(main: MainActivity): android.content.Intent {
        // toggle asks for VPN consent with startActivityForResult; feeding RESULT_OK back makes
        // the main screen start the service, whose intent is returned.
        main.toggle()
        val consent = shadowOf(main).nextStartedActivityForResult
        shadowOf(main).receiveResult(consent.intent, Activity.RESULT_OK, null)
        return shadowOf(app).nextStartedService
    }

    @Test
    fun choosingALineImportsItsServers() {
        register("tester01")
        val controller = startMain()
        val main = controller.get()
        viewWithText(main, "当前线路: 请选择线路").performClick()
        // LineActivity is opened with the very intent the line label started.
        val lines = open(LineActivity::class.java, nextActivity(main))
        val rows = find(lines.window.decorView) { it is ListView } as ListView
        // Four rows come back once the lines load; a click on row 0 changes the count to 6.
        waitUntil("lines") { rows.adapter?.count == 4 }
        assertTrue(texts(rows.adapter.getView(0, null, rows)).contains("香港"))
        rows.performItemClick(null, 0, 0)
        assertEquals(6, rows.adapter.count)

        // Row 2 is VIP-only: its alert's positive button opens VipActivity for a result instead of
        // switching.
        rows.performItemClick(null, 2, 2)
        assertEquals("该线路为VIP专享，开通VIP后使用", dialogMessage())
        press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(VipActivity::class.java.name, shadowOf(lines).nextStartedActivityForResult.intent.component!!.className)

        // Row 1 switches the line, finishes LineActivity and stores area 101; back on the main
        // screen the first server is selected and the label names the line.
        rows.performItemClick(null, 1, 1)
        waitUntil("switched") { lines.isFinishing }
        assertEquals("101", kv("area_id"))
        controller.pause().resume()
        waitUntil("servers") { AngConfigManager.configs.vmess.size == 2 }
        assertEquals(AngConfigManager.configs.vmess[0], AngConfigManager.selected())
        assertTrue(screenTexts(main).contains("当前线路: 香港"))
    }

    @Test
    fun aLoggedOutUserIsOfferedTheLogin() {
        startMain()
        val lines = open(LineActivity::class.java)
        val rows = find(lines.window.decorView) { it is ListView } as ListView
        waitUntil("lines") { rows.adapter?.count == 4 }
        // While logged out, row 3 only offers the login; after register, the list must reload on
        // request code 10087 with its rows changed on the main thread.
        rows.performItemClick(null, 3, 3)
        assertEquals("登录后才能使用线路", dialogMessage())
        press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(LoginActivity::class.java.name, shadowOf(lines).nextStartedActivityForResult.intent.component!!.className)
        register("tester01")
        assertReloadsOnMainThread(lines, rows, "/api/lines")
    }

    @Test
    fun connectAndDisconnectInTheChosenMode() {
        val controller = startOnALine()
        val main = controller.get()
        // In the mode the app starts in, the running config carries the geoip:cn rule.
        val service = connect(main)
        assertTrue(screenTexts(main).contains("断开连接"))
        assertTrue(ProxyCore.running)
        assertTrue(ProxyCore.config, ProxyCore.config.contains("geoip:cn"))

        // changing the line asks to disconnect first
        viewWithText(main, "当前线路: 香港").performClick()
        // Changing the line while connected asks first; its positive button stops the service, and
        // the test destroys the service itself before waiting for isRunning to turn false.
        assertEquals("切换线路需要先断开链接", dialogMessage())
        press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(AngVpnService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        service.destroy()
        waitUntil("disconnected") { !main.isRunning }
        assertTrue(screenTexts(main).contains("立即连接"))
        assertFalse(ProxyCore.running)

        // The positive button picks the other mode; its config names the selected server and has
        // no geoip:cn rule.
        main.proxyMode.performClick()
        press(DialogInterface.BUTTON_POSITIVE)
        connect(main).destroy()
        assertTrue(ProxyCore.config.contains(AngConfigManager.selected()!!.id))
        assertFalse(ProxyCore.config, ProxyCore.config.contains("geoip:cn"))
    }

    @Test
    fun aFreeUserPastTheEndtimeIsRefusedAndAVipUserConnects() {
        val controller = startOnALine()
        val main = controller.get()
        val user = server.users["tester01"]!!
        // An endtime 60 seconds in the past, loaded by loadInfo, makes toggle show the alert
        // instead of the consent, and no service is started.
        user.endtime = System.currentTimeMillis() / 1000 - 60
        CommUrlApi.loadInfo(app)
        main.toggle()
        assertEquals("您的免费时长已用完，开通VIP后继续加速", dialogMessage())
        press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(VipActivity::class.java.name, nextActivity(main)!!.component!!.className)
        assertEquals(null, shadowOf(app).nextStartedService)

        // back from the background, the main screen shows the same alert
        ShadowAlertDialog.reset()
        controller.pause().stop()
        controller.restart().resume()
        assertEquals("您的免费时长已用完，开通VIP后继续加速", dialogMessage())
        press(DialogInterface.BUTTON_NEGATIVE)

        // With level 1 and an endtime a day ahead, toggle goes to consent and the service starts.
        user.level = 1
        user.endtime = System.currentTimeMillis() / 1000 + 86400
        CommUrlApi.loadInfo(app)
        assertEquals(AngVpnService::class.java.name, consentAndStart(main).component!!.className)
    }

    @Test
    fun tcpingTimesAListeningPortAndReportsAClosedOne() {
        // Port 0 binds a free port; closing the second socket frees its port, so a connect there
        // is refused and tcping answers "连接失败".
        val listening = ServerSocket(0)
        val closed = ServerSocket(0).apply { close() }
        assertTrue(Regex("\\d+ms").matches(Utils.tcping("localhost", listening.localPort)))
        assertEquals("连接失败", Utils.tcping("localhost", closed.localPort))
        listening.close()
    }

    @Test
    fun aSubscriptionReplacesTheServersItBroughtBefore() {
        register("tester01")
        val main = startMain().get()
        // getNode reads area_id, so it is set to 101 before the call; the url's body decodes to
        // two lines.
        val url = org.json.JSONObject(CommUrlApi.getNode(app.also { CommUrlApi.setLocalKV(it, "area_id", "101") })).getString("url")
        assertEquals(2, Utils.decode(java.net.URL(url).readText()).lines().size)
        // Importing the same subscription twice still leaves two servers, so a second import
        // replaces the first one's servers instead of adding to them.
        repeat(2) {
            main.doAsync(ImportConfigViaSubAsyncAction(main, url, "101")).get()
            waitUntil("import") { AngConfigManager.configs.vmess.size == 2 }
        }
        val selected = AngConfigManager.configs.selected
        // inject reloads the configs from storage; the count and the selected guid must survive
        // it.
        AngConfigManager.inject(app as AngApplication)
        assertEquals(2, AngConfigManager.configs.vmess.size)
        assertEquals(selected, AngConfigManager.selected()!!.guid)
    }

    @Test
    fun menuImportsACustomConfigAndTestsLatency() {
        val controller = startOnALine()
        val main = controller.get()
        // The custom config points at the API server's own port, so its latency test has a
        // listening port to reach and it becomes the third entry.
        val port = java.net.URI(server.root).port
        val config = File.createTempFile("custom", ".json")
        config.writeText("""{"remarks":"我的配置","outbounds":[{"protocol":"vmess","settings":{"vnext":[{"address":"localhost","port":$port}]}}]}""")
        main.onOptionsItemSelected(RoboMenuItem(MainActivity.MENU_IMPORT_CUSTOM))
        (find(dialog().window!!.decorView) { it is EditText } as EditText).setText(config.toURI().toString())
        press(DialogInterface.BUTTON_POSITIVE)
        waitUntil("custom config") { AngConfigManager.configs.vmess.size == 3 }
        val list = find(main.window.decorView) { it is ListView } as ListView
        assertTrue(texts(list.adapter.getView(2, null, list)).any { it.startsWith("我的配置") })

        main.onOptionsItemSelected(RoboMenuItem(MainActivity.MENU_TEST_LATENCY))
        // Waits until every entry's testResult ends in "ms", then checks that the first row shows
        // a number followed by ms.
        waitUntil("latency") { AngConfigManager.configs.vmess.all { it.testResult.endsWith("ms") } }
        assertTrue(texts(list.adapter.getView(0, null, list)).any { Regex(".*\\d+ms").matches(it) })
    }
}
