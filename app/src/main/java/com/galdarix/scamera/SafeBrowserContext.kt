/*
 * Routes both startActivity overloads to the wrapped context and catches failures. A missing
 * handler activity gives a short toast; any other exception is printed and swallowed, so the
 * caller never sees it.
 */
package com.galdarix.scamera

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.Bundle
import android.widget.Toast

// Context wrapper that shows a toast instead of crashing when no activity can handle a link.
class SafeBrowserContext(context: Context) : ContextWrapper(context) {
    override fun startActivity(intent: Intent) {
        try {
            super.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // The toast uses this wrapper as its context, which delegates to the wrapped one.
            Toast.makeText(this, "No browser found to open link", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Covers the overload with launch options too, since callers may use either one.
     */
    override fun startActivity(intent: Intent, options: Bundle?) {
        try {
            super.startActivity(intent, options)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, "No browser found to open link", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
