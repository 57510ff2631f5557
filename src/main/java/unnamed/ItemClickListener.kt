/*
 * Resolves a click to a folder first, the parent of targetDir for ".." or else the item itself.
 * Only an existing directory moves the screen, changing targetDir, the path text and the listing
 * together and rebuilding the menu. When targetDir has no parent, the click falls through to the
 * name branch.
 */
package unnamed

import it.valrevan.common.saveto.SaveToDeviceStorageActivity
import java.io.File

/**
 * The save screen's clicks: ".." and folders open and become the target, a file gives its name
 * when one stream is saved.
 */
class ItemClickListener<T : SaveToDeviceStorageActivity>(private val activity: T) : ItemAdapter.OnItemClickListener<File> {
    override fun onItemClick(item: File, position: Int) {
        val dir = if (item.path == "..") activity.targetDir?.parentFile else item
        if (dir != null && dir.isDirectory) {
            activity.targetDir = dir
            activity.binding.pathView.text = dir.path
            activity.adapter.loadDirectory(dir)
            activity.invalidateOptionsMenu()
        } else if (activity.selectedUris.size == 1) {
            activity.binding.fileNameLayout.text = item.name
        }
    }
}
