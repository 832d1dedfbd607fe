/*
 * Opens a URI string as an ACTION_VIEW intent through the given context, ignores empty strings,
 * and turns launch failures into a toast or a printed stack trace.
 */
package com.galdarix.scamera

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.ui.platform.UriHandler

class SafeUriHandler(private val context: Context) : UriHandler {
    override fun openUri(uri: String) {
        if (uri.isEmpty()) return
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
            // NEW_TASK is needed because starting an activity from a non-activity context without
            // it throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, "No browser found to open link", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
