/*
 * Lets a WebView page pick a file through the system chooser. The client registers itself with the
 * activity for its request code when it is created. It then holds the WebView callback from
 * onShowFileChooser until the matching activity result comes back.
 */
package com.ralnotor.troposphere.thoughtindustries

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

import com.ralnotor.troposphere.TroposphereActivity
import com.ralnotor.troposphere.interfaces.ActivityResultHandler
import com.ralnotor.troposphere.utils.VideoClient

private const val TI_FILE_CHOOSER_REQUEST_CODE = 1100

class FileChooserClient(private val activity: TroposphereActivity) : VideoClient(activity), ActivityResultHandler {
    private var mFilePathCallbackArray: ValueCallback<Array<Uri>>? = null

    init {
        activity.addActivityResultHandler(TI_FILE_CHOOSER_REQUEST_CODE, this)
    }

    /**
     * Returning true tells the WebView that this client will answer the callback. Only the most
     * recent pending callback is kept.
     */
    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: WebChromeClient.FileChooserParams
    ): Boolean {
        mFilePathCallbackArray = filePathCallback

        val fileChooserIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "*/*"
        }

        activity.startActivityForResult(Intent.createChooser(fileChooserIntent, "File Chooser"), TI_FILE_CHOOSER_REQUEST_CODE)

        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only the single data URI is read. When the chooser is cancelled without data, null is
        // passed, which tells the WebView that no file was chosen.
        if (resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_CANCELED) {
            val uris = data?.dataString?.let { arrayOf(Uri.parse(it)) }
            mFilePathCallbackArray?.onReceiveValue(uris)
        }

        // Clearing the callback ensures a later result cannot deliver to a callback that has
        // already been answered.
        mFilePathCallbackArray = null
    }
}
