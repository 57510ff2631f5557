/*
 * Lists one directory's contents in a RecyclerView for picking a file. loadDirectory rebuilds the
 * whole item list and then notifies the adapter. With no directory it shows context.storageRoots.
 * Otherwise it shows the directory's children, filtered by extension with subdirectories always
 * kept, sorted by FileComparator, and headed by a ".." entry unless the directory is "/".
 * FileViewHolder reads currentDir to decide whether a row is a storage root, which gets a readable
 * label and its full path.
 */
package unnamed

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import java.io.File
import java.io.FileFilter
import java.util.Collections
import java.util.Locale

class FileListAdapter(
    private val context: Context,
    currentDir: File?,
    private val extensions: Array<String>
) : ItemAdapter <File> (
) {

    /**
     * This must stay above the init block. Initializers and init blocks run in declaration order,
     * so placing it below would reset the value that loadDirectory sets back to null.
     */
    private var currentDir: File? = null

    init {
        loadDirectory(currentDir)
    }

    override fun onCreateViewHolder(
        parent: ViewGroup, viewType: Int
    ): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(
            R.layout.file_item, parent, false
        )
        val binding = FileItemBinding.bind(view)
        return FileViewHolder(binding)
    }

    fun loadDirectory(dir: File?) {

        val files = mutableListOf<File>()

        currentDir = dir

        val atRoot = run {

            if (currentDir == null) {
                files.addAll(context.storageRoots)
                true
            } else {
                val children = currentDir!!.listFiles(FileFilter { file ->
                    when {
                        extensions.isEmpty() -> true
                        file.isDirectory -> true
                        else -> {
                            // Names are lowercased with Locale.ROOT, so extensions must be given
                            // in lowercase: ".pem" matches "CA.PEM", while ".PEM" matches nothing.
                            val name = file.name.lowercase(Locale.ROOT)
                            extensions.any {
                                name.endsWith(it)
                            }
                        }
                    }
                })
                if (children != null) {
                    files.addAll(children)
                }
                if (files.size > 1) {
                    Collections.sort(files, FileComparator)
                }
                "/" == dir!!.absolutePath
            }
        }

        val items = mutableListOf<File>()

        // At "/", an empty listing, for example when listFiles returns null, falls back to the
        // storage roots. Below "/", a relative ".." entry comes first so the user can go up a
        // level.
        when {
            atRoot -> {
                if (files.isEmpty()) {
                    files.addAll(context.storageRoots)
                }
            }
            else -> items.add(File(".."))
        }

        items.addAll(files)

        this.items = items

        notifyDataSetChanged()
    }

    inner class FileViewHolder(
        private val binding: FileItemBinding
    ) : ItemAdapter <File> .ViewHolder (
        binding
    ) {

        override fun isFile() = item.isFile

        override fun bind() {
            binding.icon.setImageDrawable(getDrawable(context,
                if (item.isDirectory) R.attr.ic_folder else R.attr.ic_file
            ))
            if (currentDir == null) {
                when {
                    item.name == "0" -> binding.name.setText(R.string.device_memory)
                    item != context.getExternalFilesDir(null) -> binding.name.text = item.name
                    else -> binding.name.setText(R.string.device_external_memory)
                }
                binding.details.visibility = View.VISIBLE
                binding.details.text = item.absolutePath
            } else {
                binding.name.text = item.name
                binding.details.visibility = View.GONE
            }
        }
    }
}
