/*
 * Decides what a tap in the file list does, from the tapped item and the picker's current folder.
 * Opening a folder pushes the folder being left, reloads the adapter, shows the new path and
 * rebuilds the menu.
 */
package unnamed

import it.valrevan.common.filepicker.FilePickerActivity
import java.io.File

/**
 * The file picker's clicks: ".." and folders open (the folder left goes to the history that back
 * walks), a file is picked or, in save mode, gives its name.
 */
class FileClickListener(private val activity: FilePickerActivity) : ItemAdapter.OnItemClickListener<File> {
    override fun onItemClick(item: File, position: Int) {
        val current = activity.currentDir
        // At the file system root .. has no parent, so dir is null and the tap goes on to the file
        // cases.
        val dir = if (item.path == "..") current?.parentFile else item
        when {
            dir != null && dir.isDirectory -> {
                current?.let { activity.history.push(it) }
                activity.currentDir = dir
                activity.adapter.loadDirectory(dir)
                activity.views.pathText.text = dir.absolutePath
                activity.invalidateOptionsMenu()
            }
            activity.saveMode -> activity.views.nameInput.setText(item.name)
            else -> activity.finishWithPath(item.absolutePath)
        }
    }
}
