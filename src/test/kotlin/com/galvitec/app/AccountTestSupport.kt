package com.galvitec.app

import android.app.Activity
import android.view.ViewGroup
import android.widget.TextView

/**
 * Text of the newest snackbar shown in this activity, after letting it appear; then the next one may
 * show at once (see [resetSnackbarManager]).
 */
fun Activity.latestSnackbar(): String? {
    advance(1000)
    val content = findViewById<ViewGroup>(android.R.id.content)
    return (content.childCount - 1 downTo 0).firstNotNullOfOrNull {
        content.getChildAt(it).findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
    }?.text?.toString().also { resetSnackbarManager() }
}

/**
 * Snackbars queue behind the current one in a process-wide manager, and here the current one is not
 * dismissed as on a device (nor across tests, whose loopers are reset): a new manager lets the next show.
 */
fun resetSnackbarManager() {
    Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager")
        .apply { isAccessible = true }.set(null, null)
}
