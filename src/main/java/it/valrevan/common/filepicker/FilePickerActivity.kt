/*
 * Lets the user browse the file system and return a path to the caller. The path is either an
 * existing location or, in save mode, a file name typed into the save bar. onCreate reads the
 * launch extras, works out the start directory, and hands it to FileListAdapter. currentDir,
 * history and adapter are shared with the click and selection listeners, and navigation, clearing
 * and folder creation update currentDir, the adapter and the path text together. confirmSelection
 * ends in finishWithPath, which stores the path for the next launch and returns it with RESULT_OK.
 */
package it.valrevan.common.filepicker

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.textfield.TextInputEditText

import it.valrevan.common.textfield.TextInputLayout

import java.io.File
import java.util.ArrayDeque

import unnamed.ConfirmResult
import unnamed.FileClickListener
import unnamed.FileListAdapter
import unnamed.FilePickerViews
import unnamed.InputDialogResult
import unnamed.SelectionListener
import unnamed.TextFieldOptions
import unnamed.showConfirmDialog
import unnamed.showInputDialog
import unnamed.showMessageDialog
import unnamed.useCompactLayout

class FilePickerActivity : AppCompatActivity() {
    internal lateinit var views: FilePickerViews
    private lateinit var prefs: SharedPreferences
    internal lateinit var adapter: FileListAdapter

    /**
     * Directory being listed; null means the adapter was loaded with no directory and the path
     * text is empty. confirmSelection dereferences it with !!, so it must be set before a
     * confirmation.
     */
    internal var currentDir: File? = null
    /**
     * Earlier directories; onBackPressed takes them from the head with poll, so the most recent
     * entry is expected at the front.
     */
    internal var history = ArrayDeque<File>()
    /**
     * Extensions from OPTION_EXTENSION_FILTERS; confirmSelection appends only the first one to
     * typed names.
     */
    private val filters = ArrayList<String>()
    private var homeEnabled = false
    internal var saveMode = false
    private var selectDirectory = false
    private var multiSelect = false

    /**
     * With home enabled, back moves to the directory polled from history and refreshes the list
     * and path text. Once history is empty, or when home is disabled, the dispatcher's back
     * handling runs instead.
     */
    override fun onBackPressed() {
        if (!homeEnabled) {
            onBackPressedDispatcher.onBackPressed()
            return
        }
        if (history.isNotEmpty()) {
            val historyDir = history.poll()
            currentDir = historyDir
            adapter.loadDirectory(historyDir)
            views.pathText.text = currentDir?.absolutePath ?: ""
        } else onBackPressedDispatcher.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Storage permission is requested at runtime only on API 16 to 28. The answer arrives in
        // onRequestPermissionsResult under request code 1.
        if (Build.VERSION.SDK_INT in 16..28) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(
                    this, arrayOf(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    ), 1
                )
            }
        }
        // The theme is set before the layout is inflated so the views use it. A zero id, or a
        // theme that throws, leaves the current theme in place.
        try {
            intent.getIntExtra(OPTION_THEME, 0)
                .let { if (it != 0) setTheme(it) }
        } catch (ignored: Exception) {
        }
        val view = layoutInflater.inflate(R.layout.file_picker, null, false)
        // Fails when the layout lacks one of the required views
        fun missingView(id: Int): Nothing =
            throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))
        // The buttons and the title may be absent from the layout and stay nullable; only the
        // views checked with missingView are required.
        val confirmButton = view.findViewById<Button>(R.id.confirm_button)
        val pathText = view.findViewById<TextView>(R.id.path_text) ?: missingView(R.id.path_text)
        val nameInput = view.findViewById<TextInputLayout>(R.id.name_input) ?: missingView(R.id.name_input)
        val nameInputEdit =
            view.findViewById<TextInputEditText>(R.id.name_input_edit) ?: missingView(R.id.name_input_edit)
        val clearButton = view.findViewById<Button>(R.id.clear_button)
        val createFolderButton = view.findViewById<Button>(R.id.create_folder_button)
        val selectButton = view.findViewById<Button>(R.id.select_button)
        val recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view) ?: missingView(R.id.recycler_view)
        val saveBar = view.findViewById<LinearLayout>(R.id.save_bar) ?: missingView(R.id.save_bar)
        val titleText = view.findViewById<TextView>(R.id.title_text)
        val layout = view as LinearLayout
        views = FilePickerViews(
            layout, confirmButton, pathText, nameInput, nameInputEdit, clearButton,
            createFolderButton, selectButton, recyclerView, saveBar, titleText
        )
        setContentView(layout)
        // Preferences named after this class hold the last confirmed path under KEY_LAST_PATH.
        this.prefs = getSharedPreferences(FilePickerActivity::class.java.simpleName, MODE_PRIVATE)
        intent.let {
            homeEnabled = it.getBooleanExtra(OPTION_HOME_ENABLED, false)
            saveMode = it.getBooleanExtra(OPTION_SAVE_MODE, false)
            selectDirectory = it.getBooleanExtra(OPTION_SELECT_DIRECTORY, false)
            multiSelect = it.getBooleanExtra(OPTION_MULTI_SELECT, false)
            it.getStringArrayListExtra(OPTION_EXTENSION_FILTERS)?.let(filters::addAll)
            it.getStringExtra(OPTION_TITLE)?.let { title ->
                this.title = title
                views.titleText?.text = title
            }
        }
        // In the compact layout multi-selection is turned off and the action bar is hidden. The
        // on-screen buttons then take over the menu actions: 0 clears, 1 creates a folder and 2
        // confirms.
        if (useCompactLayout(this)) {
            multiSelect = false
            supportActionBar?.hide()
            views.clearButton?.setOnClickListener(ButtonClickListener(0, this))
            views.createFolderButton?.setOnClickListener(ButtonClickListener(1, this))
            views.confirmButton?.setOnClickListener(ButtonClickListener(2, this))
        }
        // A fresh start prefers the caller's OPTION_FILE_PATH, then the last confirmed path. After
        // recreation, only the path saved by onSaveInstanceState is used.
        val startPath = if (savedInstanceState == null) {
            intent.getStringExtra(OPTION_FILE_PATH) ?: prefs.getString(KEY_LAST_PATH, null)
        } else savedInstanceState.getString(KEY_LAST_PATH)
        if (startPath != null) currentDir = File(startPath)
        if (saveMode) {
            // The file name must not be empty
            views.nameInput.setInputOptions(TextFieldOptions(false), true)
            // A file path preselects the file name and opens its parent directory
            if (currentDir?.isDirectory == false) currentDir?.parentFile?.let { parent ->
                if (parent.isDirectory) {
                    // Example: a start path /sdcard/docs/note.txt that is not a directory, whose
                    // parent is one, puts note.txt in the name field and lists /sdcard/docs.
                    views.nameInput.setText(currentDir?.name)
                    currentDir = currentDir?.parentFile
                }
            }
            views.saveBar.visibility = View.VISIBLE
        } else views.saveBar.visibility = View.GONE
        // A path that is still not a directory falls back to its parent. Anything that then is not
        // a readable directory becomes null, so the adapter starts with no directory.
        if (currentDir?.isDirectory == false) currentDir = currentDir?.parentFile
        if (currentDir?.run { isDirectory && canRead() } == false) currentDir = null
        views.pathText.text = currentDir?.absolutePath ?: ""
        adapter = FileListAdapter(this, currentDir, filters.toTypedArray())
        val layoutManager: LinearLayoutManager
        // The R.bool.grid resource selects a four-column grid; the list layout gets divider lines
        // instead.
        if (resources.getBoolean(R.bool.grid)) layoutManager = GridLayoutManager(this, 4)
        else {
            layoutManager = LinearLayoutManager(this)
            views.recyclerView.addItemDecoration(
                DividerItemDecoration(
                    views.recyclerView.context,
                    DividerItemDecoration.VERTICAL
                )
            )
        }
        views.recyclerView.layoutManager = layoutManager
        views.recyclerView.adapter = adapter
        // Without multi-selection the adapter has selection disabled. With it, the adapter needs
        // the RecyclerView and reports changes to SelectionListener.
        if (!multiSelect) adapter.selectionDisabled = true
        else {
            adapter.recyclerView = views.recyclerView
            adapter.selectionListener = SelectionListener(this)
        }
        adapter.onItemClickListener = FileClickListener(this)
        if (homeEnabled) supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Keeps the keyboard hidden on entry even though the save bar holds a text field.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.file_picker, menu)
        // Confirm and create-folder are shown only in save or directory-select mode, and only when
        // currentDir is writable. Example: save mode with currentDir null gives canWrite() !=
        // true, so both are hidden. The compact layout applies the same choice to its buttons.
        var disableSave = !saveMode && !selectDirectory
        if (!disableSave) disableSave = currentDir?.canWrite() != true
        menu.findItem(R.id.confirm_button).isVisible = !disableSave
        menu.findItem(R.id.create_folder_button).isVisible = !disableSave
        if (useCompactLayout(this)) if (disableSave) {
            findViewById<View>(R.id.confirm_button).visibility = View.GONE
            findViewById<View>(R.id.create_folder_button).visibility = View.GONE
        } else {
            findViewById<View>(R.id.confirm_button).visibility = View.VISIBLE
            findViewById<View>(R.id.create_folder_button).visibility = View.VISIBLE
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                if (homeEnabled) finish()
                return true
            }
            // invalidateOptionsMenu makes onCreateOptionsMenu run again, which hides the write
            // actions now that there is no directory.
            R.id.clear_button -> {
                currentDir = null
                adapter.loadDirectory(null)
                views.pathText.text = ""
                invalidateOptionsMenu()
                return true
            }
            R.id.confirm_button -> {
                confirmSelection()
                return true
            }
            R.id.create_folder_button -> {
                showCreateFolderDialog()
                return true
            }
        }
        return false
    }

    public override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Request code 1 matches the request in onCreate. An empty or denied result closes the
        // picker; a grant reloads the listing when no directory is set.
        if (requestCode == 1) if (grantResults.isNotEmpty() && grantResults.first() == PackageManager.PERMISSION_GRANTED) {
            if (currentDir == null) adapter.loadDirectory(null)
        } else finish()
    }

    public override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Read back in onCreate when savedInstanceState is present.
        currentDir?.let { outState.putString(KEY_LAST_PATH, it.absolutePath) }
    }

    /**
     * The stored path becomes the start path of the next launch that passes no OPTION_FILE_PATH.
     * The result carries the path as an extra and as a file Uri in data, and echoes the caller's
     * OPTION_PASSTHROUGH value.
     */
    fun finishWithPath(path: String) {
        prefs.edit().putString(KEY_LAST_PATH, path).apply()
        val intent = Intent()
        intent.putExtra(OPTION_RESULT_PATH, path)
        intent.putExtra(OPTION_PASSTHROUGH, this.intent.getSerializableExtra(OPTION_PASSTHROUGH))
        intent.data = Uri.fromFile(File(path))
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * Outside save mode the result is the current directory itself. In save mode the checks run in
     * order. A name error or an unwritable directory stops with no result. The first filter is
     * then appended. An existing file must be writable and the overwrite confirmed before it is
     * returned.
     */
    fun confirmSelection() {
        val path: String
        if (saveMode) {
            if (views.nameInput.hasError()) return
            if (!currentDir!!.canWrite()) {
                showMessageDialog(
                    this,
                    getString(R.string.error),
                    getString(R.string.error_cannot_write),
                    false, false, null, null
                )
                return
            }
            // Trims every character up to ' ', so control characters go as well as spaces.
            // Example: name "notes" with filters [".txt", ".md"] becomes "notes.txt" and the field
            // is updated; "notes.md" would also get ".txt".
            var name = views.nameInput.text.trim { it <= ' ' }.toString()
            if (filters.isNotEmpty()) {
                val filter = filters.first()
                if (!name.endsWith(filter)) {
                    name = name + filter
                    views.nameInput.setText(name)
                }
            }
            val file = File(currentDir!!.absolutePath + "/" + name)
            if (file.exists()) {
                if (!file.canWrite()) {
                    showMessageDialog(
                        this,
                        getString(R.string.error),
                        getString(R.string.error_overwrite),
                        false, false, null, null
                    )
                    return
                }
                showConfirmDialog(
                    this,
                    getString(R.string.ask_file_exists),
                    getString(R.string.ask_file_overwrite, name),
                    false, false, null
                ) { result: ConfirmResult ->
                    if (result.isConfirmed()) finishWithPath(file.absolutePath)
                }
                // Returning here leaves finishWithPath to the dialog callback, so a declined
                // overwrite keeps the picker open.
                return
            }
            path = file.absolutePath
        } else path = currentDir!!.absolutePath
        finishWithPath(path)
    }

    fun showCreateFolderDialog() {
        showInputDialog(
            this,
            getString(R.string.create_folder),
            getString(R.string.cancel),
            null, true, false, false, null
        ) { result: InputDialogResult ->
            if (result.isConfirmed()) {
                // mkdir creates only one level and returns false if the name already exists or the
                // parent is missing. On success the picker moves into the new folder.
                val newDirectory = File(currentDir, result.result)
                if (newDirectory.mkdir()) {
                    currentDir = newDirectory
                    views.pathText.text = newDirectory.absolutePath
                    adapter.loadDirectory(currentDir)
                } else showMessageDialog(
                    this,
                    getString(R.string.error),
                    getString(R.string.error_create_dir),
                    false, false, null, null
                )
            }
        }
    }

    companion object {
        /**
         * Intent extra keys for callers. OpenDocumentChooserActivity sends "P01", "P09" and "P10"
         * here for title, theme and multi-select.
         */
        private const val OPTION_TITLE = "P01"
        private const val OPTION_FILE_PATH = "P02"
        private const val OPTION_RESULT_PATH = "P03"
        private const val OPTION_EXTENSION_FILTERS = "P04"
        private const val OPTION_HOME_ENABLED = "P05"
        private const val OPTION_SAVE_MODE = "P06"
        private const val OPTION_SELECT_DIRECTORY = "P07"
        private const val OPTION_PASSTHROUGH = "P08"
        private const val OPTION_THEME = "P09"
        private const val OPTION_MULTI_SELECT = "P10"
        private const val KEY_LAST_PATH = "01"

        // 0 clears the directory, 1 creates a folder, 2 confirms the selection
        private class ButtonClickListener(val action: Int, val target: Any) : View.OnClickListener {
            /**
             * Every action expects target to be a FilePickerActivity; an action outside 0 to 2
             * throws.
             */
            override fun onClick(view: View) {
                when (action) {
                    0 -> {
                        val filePickerActivity = target as FilePickerActivity
                        filePickerActivity.currentDir = null
                        filePickerActivity.adapter.loadDirectory(null)
                        filePickerActivity.views.pathText.text = ""
                        filePickerActivity.invalidateOptionsMenu()
                    }
                    1 -> {
                        val filePickerActivity = target as FilePickerActivity
                        filePickerActivity.showCreateFolderDialog()
                    }
                    2 -> {
                        val filePickerActivity = target as FilePickerActivity
                        filePickerActivity.confirmSelection()
                    }
                    else -> throw NullPointerException()
                }
            }
        }
    }
}
