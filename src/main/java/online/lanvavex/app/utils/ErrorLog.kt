/*
 * Logs an error message under the app's fixed log tag.
 */
package online.lanvavex.app.utils

import android.util.Log

fun errorlog(message: String) {
    Log.e("lanvavex", message)
}
