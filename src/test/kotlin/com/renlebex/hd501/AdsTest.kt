package com.renlebex.hd501

import android.app.Activity
import android.content.Intent
import android.widget.ImageView
import com.renlebex.hd501.ui.CommUrlApi
import com.renlebex.hd501.ui.LoadingActivity
import com.renlebex.hd501.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The ad image is decoded for real, which Robolectric's native graphics do. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AdsTest : AppTestBase() {

    /** The launcher once it has cached the ads and started the splash, which is returned. */
    private fun startWithSplash(): Pair<ActivityController<MainActivity>, Intent> {
        val main = startMain()
        var splash: Intent? = null
        waitUntil("splash") { splash = nextActivity(main.get()); splash != null }
        assertEquals(LoadingActivity::class.java.name, splash!!.component!!.className)
        return Pair(main, splash!!)
    }

    private fun skipLabel(ad: Activity) = screenTexts(ad).first { it.contains("跳过") || it.contains("关闭") }

    /** The action that a tap on the ad's image opens, null when none opened. */
    private fun tapImage(ad: Activity): String? {
        (find(ad.window.decorView) { it is ImageView && it.hasOnClickListeners() } as ImageView).performClick()
        return nextActivity(ad)?.dataString
    }

    @Test
    fun theSplashCountsDownAndIsSkippedOnlyOnceAllowed() {
        val (_, splash) = startWithSplash()
        assertEquals("0", kv("ads_mode"))
        val ad = Robolectric.buildActivity(LoadingActivity::class.java, splash).setup().get()
        assertEquals("可在2秒后跳过", skipLabel(ad))
        viewWithText(ad, "可在2秒后跳过").performClick()
        assertFalse(ad.isFinishing)
        waitUntil("skippable") { skipLabel(ad) == "点击跳过广告" }
        viewWithText(ad, "点击跳过广告").performClick()
        assertTrue(ad.isFinishing)

        // ads_auto_close 1: it ends by itself after ads_remain seconds
        val auto = Robolectric.buildActivity(LoadingActivity::class.java, splash).setup().get()
        waitUntil("auto close") { auto.isFinishing }

        // with no ad image left in the cache there is nothing to show: it closes at once
        File(app.cacheDir, "blackhole").deleteRecursively()
        assertTrue(Robolectric.buildActivity(LoadingActivity::class.java, splash).setup().get().isFinishing)
    }

    @Test
    fun successiveOpeningsShowTheAdsInTurn() {
        val (_, splash) = startWithSplash()
        val first = Robolectric.buildActivity(LoadingActivity::class.java, splash).setup().get()
        assertEquals(server.root + "/web/help", tapImage(first))
        val second = Robolectric.buildActivity(LoadingActivity::class.java, splash).setup().get()
        assertEquals(server.root + "/web/download", tapImage(second))
        assertEquals("2", kv("ads_index"))

        // an action that no installed app opens leaves the ad up
        shadowOf(app).checkActivities(true)
        val third = Robolectric.buildActivity(LoadingActivity::class.java, splash).setup().get()
        assertEquals(null, tapImage(third))
        assertFalse(third.isFinishing)
    }

    @Test
    fun aReturnAfterTheIntervalShowsTheReloadAdButNotToAVip() {
        val user = register("tester01")
        val (main, _) = startWithSplash()
        lastReloadAd = 0
        main.pause().stop()
        main.restart().resume()
        val reload = nextActivity(main.get())!!
        assertEquals(LoadingActivity::class.java.name, reload.component!!.className)
        assertEquals("1", kv("ads_mode"))
        val ad = Robolectric.buildActivity(LoadingActivity::class.java, reload).setup()
        assertEquals("可在1秒后跳过", skipLabel(ad.get()))
        waitUntil("close label") { skipLabel(ad.get()) == "关闭广告" }
        ad.pause().stop().destroy()

        // within reload_interval of the last ad: none
        main.pause().stop()
        main.restart().resume()
        assertEquals(null, nextActivity(main.get()))

        user.level = 1
        user.endtime = System.currentTimeMillis() / 1000 + 86400
        CommUrlApi.loadInfo(app)
        lastReloadAd = 0
        main.pause().stop()
        main.restart().resume()
        assertEquals(null, nextActivity(main.get()))
    }
}
