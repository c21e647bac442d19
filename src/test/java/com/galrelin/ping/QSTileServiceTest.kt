/*
 * Drives a whole tile tap under Robolectric: it binds the service to a stub Quick Settings host,
 * scans from a loopback Wi-Fi address, then presses the copy button and checks the clipboard.
 */
package com.galrelin.ping

import android.content.DialogInterface
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Binder
import android.service.quicksettings.IQSService
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowWifiInfo
import java.lang.reflect.Proxy
import java.net.InetAddress

@RunWith(RobolectricTestRunner::class)
class QSTileServiceTest {
    @Test
    fun tapListsHostsAndCopiesThem() {
        val service = Robolectric.buildService(QSTileService::class.java).create().get()
        val wifiInfo = ShadowWifiInfo.newInstance().also { shadowOf(it).setInetAddress(InetAddress.getLoopbackAddress()) }
        shadowOf(service.getSystemService(WifiManager::class.java)).setConnectionInfo(wifiInfo)
        // The proxy returns null for every IQSService call, and the binder carries it to onBind
        // through EXTRA_SERVICE.
        val qsService = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IQSService::class.java)) { _, _, _ -> null }
        val binder = Binder().apply { attachInterface(qsService as IQSService, IQSService.Stub.DESCRIPTOR) }
        service.onBind(Intent().putExtra(TileService.EXTRA_SERVICE, binder))

        service.onClick()
        // Polls every 50 ms while the tile reports STATE_ACTIVE, then idles the main looper so
        // work posted there runs before the button is clicked.
        while (service.qsTile.state == Tile.STATE_ACTIVE) Thread.sleep(50)
        ShadowLooper.idleMainLooper()
        service.dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()

        val copied = service.clipboardManager!!.primaryClip!!.getItemAt(0).text.lines()
        assertTrue(copied.size > 1 && "127.0.0.1" in copied)
    }
}
