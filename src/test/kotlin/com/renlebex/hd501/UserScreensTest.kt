package com.renlebex.hd501

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.webkit.WebView
import android.widget.AbsListView
import android.widget.ImageView
import android.widget.ListView
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.renlebex.hd501.ui.CommUrlApi
import com.renlebex.hd501.ui.FaqActivity
import com.renlebex.hd501.ui.FreeActivity
import com.renlebex.hd501.ui.ShareActivity
import com.renlebex.hd501.ui.TicketActivity
import com.renlebex.hd501.ui.UserActivity
import com.renlebex.hd501.ui.VipActivity
import com.renlebex.hd501.ui.WebActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import java.net.URL

class UserScreensTest : AppTestBase() {

    /**
     * Picks a screen's list by type alone, so it relies on find's choice if a screen ever holds
     * more than one.
     */
    private fun list(activity: Activity) = find(activity.window.decorView) { it is AbsListView } as AbsListView

    @Test
    fun aPlanOpensItsPayPageAndTheOrderStaysUnpaid() {
        register("tester01")
        val vip = open(VipActivity::class.java)
        val plans = list(vip)
        // Three is the length of the data file's plans array, since the server's items() maps each
        // plan to one row; the wait is needed because the list fills only after the fetch.
        waitUntil("plans") { plans.adapter?.count == 3 }
        assertReloadsOnMainThread(vip, plans, "/api/vips")
        plans.performItemClick(null, 0, 0)
        val pay = shadowOf(vip).nextStartedActivityForResult
        assertEquals(WebActivity::class.java.name, pay.intent.component!!.className)
        val url = pay.intent.getStringExtra("url")!!
        // The app builds this from the row's apiurl (the server's Host-based base plus
        // "/api/pay?plan=" plus id) and appends the token, so plan=1 here means the first row's id
        // is 1.
        assertTrue(url, url.startsWith(server.root + "/api/pay?plan=1&user_token=" + kv("user_token")))
        assertTrue(url, url.endsWith("&weixin=0&alipay=0"))
        val page = open(WebActivity::class.java, pay.intent)
        val web = find(page.window.decorView) { it is WebView } as WebView
        assertEquals(url, shadowOf(web).lastLoadedUrl)
        // the WebView's fetch, which Robolectric leaves out
        assertTrue(URL(url).readText().contains("订单未支付"))

        // Returning from the pay page with RESULT_CANCELED is what makes the vip screen ask
        // whether payment finished; the negative answer leaves the order as it is.
        shadowOf(vip).receiveResult(pay.intent, Activity.RESULT_CANCELED, null)
        assertEquals("是否已完成订单支付?", dialogMessage())
        press(DialogInterface.BUTTON_NEGATIVE)

        viewWithText(vip, "历史订单").performClick()
        val history = nextActivity(vip)!!
        assertEquals(TicketActivity::class.java.name, history.component!!.className)
        val tickets = open(TicketActivity::class.java, history)
        val orders = list(tickets)
        // Exactly one order exists because the direct read of the pay URL above made the server's
        // pay() record it; the shadow WebView fetched nothing.
        waitUntil("orders") { orders.adapter?.count == 1 }
        assertReloadsOnMainThread(tickets, orders, "/api/tickets")
        val row = texts(orders.adapter.getView(0, null, orders))
        // The server's tickets() gives "未支付" as statustxt for any order whose status is not 1, and
        // despt is the plan's title.
        assertTrue(row.toString(), row.contains("未支付") && row.any { it.contains("月卡") })
        CommUrlApi.loadInfo(app)
        // The server never raises a user's level on an unpaid order, so the freshly loaded info
        // must still leave the user out of VIP.
        assertFalse(CommUrlApi.isVip(app))
    }

    @Test
    fun exchangeSpendsPointsForTimeOrShowsTheRefusal() {
        val user = register("tester01")
        val endtime = user.endtime
        val free = open(FreeActivity::class.java)
        val items = list(free)
        waitUntil("items") { items.adapter?.count == 2 }
        viewWithText(free, "1天时长").performClick()
        waitUntil("exchange") { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals("兑换成功", dialogMessage())
        press(DialogInterface.BUTTON_POSITIVE)
        waitUntil("info") { kv("share_mz") == "10" }
        // The server adds days*86400 to the later of endtime and now, so with a still-running
        // trial an endtime of E becomes E + 86400 for the 1-day item.
        assertEquals((endtime + 86400).toString(), kv("user_endtime"))

        items.performItemClick(null, 1, 1)
        viewWithText(free, "30天时长").performClick()
        waitUntil("refusal") { dialogMessage() == "光子不足，兑换失败" }
        // The server checks the balance before it subtracts anything, so a refused exchange leaves
        // the 10 points untouched.
        assertEquals(10, user.points)

        assertReloadsOnMainThread(free, items, "/api/free")
        // an empty list leaves nothing to exchange; a failed fetch still takes the overlay down
        server.data.put("free_items", org.json.JSONArray())
        // The wait below depends on this result (request 10087, RESULT_OK) making FreeActivity
        // fetch its list again.
        shadowOf(free).callOnActivityResult(10087, Activity.RESULT_OK, null)
        waitUntil("empty list") { items.adapter.count == 0 }
        // With no rows this click must be harmless; nothing here checks for a dialog.
        viewWithText(free, "30天时长").performClick()
        // The server answers any unknown path with 404, so the newly opened screen's fetch fails.
        CommUrlApi.setLocalKV(app, "api_free", server.root + "/api/none")
        val failed = open(FreeActivity::class.java)
        waitUntil("failed fetch") { !viewWithText(failed, "数据载入中...").isShown }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun shareShowsTheCodeAndQrCodeAndCopiesTheLink() {
        val user = register("tester01")
        val share = open(ShareActivity::class.java)
        waitUntil("code") { screenTexts(share).contains(user.code) }
        val qrView = find(share.window.decorView) {
            // The QR is told apart from other images by a bitmap wider than 100 px; the fallback
            // logo checked at the end is only 48 px wide.
            it is ImageView && (it.drawable as? BitmapDrawable)?.bitmap?.width ?: 0 > 100
        } as ImageView
        val qr = qrView.drawable as BitmapDrawable
        val bitmap = qr.bitmap
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        assertEquals(kv("api_share"), QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text)
        // The server's info() sets api_share to base + "/s/" + the user's code, and the decoded QR
        // must carry that same link.
        assertEquals(server.root + "/s/" + user.code, kv("api_share"))

        viewWithText(share, "分享").performClick()
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The copied text is the share text and the link, joined by one space.
        assertEquals(kv("api_share_text") + " " + kv("api_share"), clipboard.primaryClip!!.getItemAt(0).text)

        // a link that is gone shows the logo in place of a code
        CommUrlApi.setLocalKV(app, "api_share", "")
        share.updateQR()
        assertEquals(48, (qrView.drawable as BitmapDrawable).bitmap.width)
    }

    @Test
    fun faqAnswersOpenAndClose() {
        register("tester01")
        val centre = open(UserActivity::class.java)
        val rows = find(centre.window.decorView) { it is ListView } as ListView
        rows.performItemClick(null, 2, 2)
        val faq = open(FaqActivity::class.java, nextActivity(centre))
        val questions = list(faq)
        waitUntil("questions") { questions.adapter?.count == 2 }
        // Opening a question inserts its answer as the next row, so the count goes from 2 to 3 and
        // the answer sits at position 1; a second click removes it again.
        questions.performItemClick(null, 0, 0)
        assertEquals(3, questions.adapter.count)
        val answer = texts(questions.adapter.getView(1, null, questions))
        assertTrue(answer.toString(), answer.any { it.contains("请先切换线路再重新连接") })
        questions.performItemClick(null, 0, 0)
        assertEquals(2, questions.adapter.count)
        assertReloadsOnMainThread(faq, questions, "/api/faq")
    }

    @Test
    fun aNewerVersionOnTheServerGivesTheUpgradePrompt() {
        register("tester01")
        // The server answers /api/update with this version, which the app compares with its own
        // version name.
        server.version = "9.0.0"
        val centre = open(UserActivity::class.java)
        waitUntil("upgrade prompt") { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals("新版本已发布，修复已知问题", dialogMessage())
        press(DialogInterface.BUTTON_POSITIVE)
        val download = nextActivity(centre)!!
        assertEquals(Intent.ACTION_VIEW, download.action)
        assertEquals(server.root + "/web/download", download.dataString)

        // once the interval has passed, the same version asks again and prompts nothing
        ShadowAlertDialog.reset()
        // Serving the app's own version means the second check finds nothing newer; clearing
        // update_checked lets the check run again.
        server.version = CommUrlApi.getVersionName(app)
        CommUrlApi.setLocalKV(app, "update_checked", "")
        open(UserActivity::class.java)
        // Two requests means one from each opening of the user centre.
        waitUntil("second check") { server.requests.count { it == "/api/update" } == 2 }
        Thread.sleep(200)
        waitUntil("no prompt") { true }
        // The reset above dropped the first prompt, so any dialog seen here would have come from
        // the second check.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog())
    }
}
