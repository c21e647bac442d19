/*
 * Runs a scan from a Quick Settings tile tap on one background thread and shows a non-cancellable
 * dialog while it runs. onBind builds the clipboard manager and dialog, so onClick relies on it
 * having run first. onClick marks the tile active and hands a ScanTask a callback, which posts
 * another ScanTask with the result to the main looper and clears the flag. onDestroy queues the
 * shutdown of pingExecutor behind any pending scan.
 */
package com.galrelin.ping

import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import android.view.View
import tasks.ScanTask
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class QSTileService : TileService() {
    companion object {
        const val DEFAULT_INDEX = 0
    }

    private val singleExecutor: ExecutorService = Executors.newFixedThreadPool(1)
    val pingExecutor: ExecutorService = Executors.newFixedThreadPool(32)
    private var scanning = false
    var clipboardManager: ClipboardManager? = null
    lateinit var dialog: AlertDialog

    /* Sets up the service and dialog */
    override fun onBind(intent: Intent?): IBinder? {
        /* Set up the clipboard manager */
        clipboardManager =
            getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

        /* Prepare the dialog */
        dialog = AlertDialog.Builder(this)
            .setTitle(R.string.scanning_dialog_title)
            .setMessage(R.string.loading)
            .setCancelable(false)
            .setPositiveButton(R.string.dismiss, null)
            .setNeutralButton(R.string.copy, null).create()

        return super.onBind(intent)
    }

    /* Start the action on click */
    override fun onClick() {
        super.onClick()
        // Ignores taps while a scan is running; the scan callback clears the flag.
        if (scanning) return
        setScanning(true)
        showDialog(dialog)

        /* Hide the buttons */
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).visibility = View.GONE
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).visibility = View.GONE

        /* Run the scan */
        val scanCallback = { addresses: String ->
            /* Handler to run on the UI thread */
            val handler = Handler(Looper.getMainLooper())

            /* Pass the result to the main thread */
            handler.post(ScanTask(this, addresses, 1))

            setScanning(false)
        }

        // The single-thread pool makes scans run one at a time, in submission order.
        singleExecutor.execute(ScanTask(this, scanCallback, 0))

    }

    /* Indicate status in the QSTile */
    private fun setScanning(new: Boolean) {
        scanning = if (new) {
            qsTile.state = Tile.STATE_ACTIVE
            true
        } else {
            qsTile.state = Tile.STATE_INACTIVE
            // Subtitle exists only from Android Q, so the clear is version-guarded.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) qsTile.subtitle = ""
            false
        }

        qsTile.updateTile()
    }

    override fun onDestroy() {
        // Queued as a task so pingExecutor stops only after any scan already queued here;
        // singleExecutor still finishes queued work.
        singleExecutor.execute(pingExecutor::shutdown)
        singleExecutor.shutdown()
        super.onDestroy()
    }
}
