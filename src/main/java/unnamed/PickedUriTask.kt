/*
 * Handles the result that a document picker returns to OpenDocumentChooserActivity. run clears the
 * activity's cache folder, then gathers the picked URIs from a single data URI, a "P11" extra or
 * clip data. It copies non-file URIs into the cache on the IO dispatcher and finishes the activity
 * with the list under "P03".
 */
package unnamed

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.view.View
import androidx.activity.result.ActivityResult
import it.valrevan.common.filepicker.OpenDocumentChooserActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

internal class PickedUriTask(
    private val callback: OpenDocumentChooserActivity.Companion.PickerResultCallback,
    private val result: ActivityResult
) {
    suspend fun run() {
        // Earlier copies are deleted before any new ones are made, and if listFiles returns null,
        // nothing is deleted.
        File(callback.activity.cacheDir, OpenDocumentChooserActivity::class.java.simpleName)
            .listFiles()?.forEach { file -> file.delete() }

        val activity = callback.activity
        // A result that is not OK finishes the activity without calling setResult.
        if (result.resultCode != Activity.RESULT_OK) {
            activity.binding.progress.visibility = View.INVISIBLE
            activity.finish()
            return
        }
        val data = result.data

        // Duplicate URIs are kept only once, in insertion order, and only the first matching
        // source supplies URIs.
        val fileUris: Set<Uri?> = buildSet {
            val singleFileUri = data?.data
            if (singleFileUri != null) {
                // URIs with the file scheme are kept as they are, while other URIs show the
                // progress view and are copied off the main thread.
                val fileUri = if (singleFileUri.scheme == "file") {
                    singleFileUri
                } else {
                    activity.binding.progress.visibility = View.VISIBLE
                    withContext(Dispatchers.IO) {
                        OpenDocumentChooserActivity.copyUriToCache(activity, singleFileUri)
                    }
                }
                add(fileUri)
            } else if (data?.hasExtra("P11") == true) {
                addAll(data.getParcelableArrayListExtra<Uri>("P11")!!)
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                val clipData = data?.clipData
                if (clipData != null) {
                    // For example, three clip items with two content URIs and one file URI give
                    // two cached copies and one unchanged URI, in that order.
                    for (i in 0 until clipData.itemCount) {
                        val fileUri = clipData.getItemAt(i).uri

                        val pickedUri = if (fileUri.scheme == "file") {
                            fileUri
                        } else {
                            activity.binding.progress.visibility = View.VISIBLE
                            withContext(Dispatchers.IO) {
                                OpenDocumentChooserActivity.copyUriToCache(activity, fileUri)
                            }
                        }
                        add(pickedUri)
                    }
                }
            }
        }

        val intent = Intent()
        // Null data, no URIs or copies that failed still give RESULT_OK, without those URIs.
        intent.putExtra("P03", ArrayList(fileUris.filterNotNull()))
        activity.setResult(Activity.RESULT_OK, intent)
        activity.binding.progress.visibility = View.INVISIBLE
        activity.finish()
    }
}
