/*
 * Pings each host of the Wi-Fi /24 subnet in parallel and hands the reachable addresses to a
 * callback, or, when mode is 1, shows such a list in the service's dialog with a copy button.
 */
package tasks

import android.content.ClipData
import android.content.DialogInterface
import android.net.wifi.WifiManager
import android.view.View
import com.galrelin.ping.QSTileService
import java.net.InetAddress

class ScanTask(private val service: QSTileService, private val data: Any, private val mode: Int) : Runnable {
    override fun run() {
        if (mode == 1) return show(data as String)
        val ip = service.applicationContext.getSystemService(WifiManager::class.java)!!.connectionInfo.ipAddress
        val prefix = "${ip and 255}.${ip shr 8 and 255}.${ip shr 16 and 255}."
        // Each of the 254 hosts gets a 1000 ms check, and the futures are read back in list order,
        // so the output stays sorted by last octet.
        val pings = (1..254).map {
            service.pingExecutor.submit<String?> { (prefix + it).takeIf { InetAddress.getByName(it).isReachable(1000) } }
        }
        (data as (String) -> Unit)(pings.mapNotNull { it.get() }.joinToString("\n"))
    }

    private fun show(addresses: String) {
        service.dialog.setMessage(addresses)
        service.dialog.getButton(DialogInterface.BUTTON_POSITIVE).visibility = View.VISIBLE
        service.dialog.getButton(DialogInterface.BUTTON_NEUTRAL).apply {
            visibility = View.VISIBLE
            setOnClickListener { service.clipboardManager?.setPrimaryClip(ClipData.newPlainText(addresses, addresses)) }
        }
    }
}
