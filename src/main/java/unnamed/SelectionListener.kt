/*
 * Must be built after activity.views exists, because init wires the select button only once. A
 * layout without selectButton skips both the wiring and the visibility changes.
 */
package unnamed

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import it.valrevan.common.filepicker.FilePickerActivity
import java.io.File

/**
 * Multi-select in the file picker: the select button shows while files are selected and returns
 * them as the "P11" list of file URIs.
 */
class SelectionListener(private val activity: FilePickerActivity) {
    init {
        activity.views.selectButton?.setOnClickListener {
            // Copied into an ArrayList because putParcelableArrayListExtra takes only that type.
            // The URIs follow the selection's iteration order.
            val uris = ArrayList(activity.adapter.selection.map { Uri.fromFile(it) })
            activity.setResult(Activity.RESULT_OK, Intent().putParcelableArrayListExtra("P11", uris))
            activity.finish()
        }
    }

    fun onSelectionChanged(selection: Set<*>) {
        activity.views.selectButton?.visibility = if (selection.isEmpty()) View.GONE else View.VISIBLE
    }
}
