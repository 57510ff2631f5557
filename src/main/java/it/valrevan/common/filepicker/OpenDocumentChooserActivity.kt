package it.valrevan.common.filepicker

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.FrameLayout

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.launch

import java.io.File
import java.io.FileOutputStream
import java.util.UUID

import unnamed.ChooserBinding
import unnamed.ChooserFragment
import unnamed.PickedUriTask
import unnamed.resolveThemeAttr
import unnamed.showMessageDialog

class OpenDocumentChooserActivity : AppCompatActivity() {
    internal lateinit var binding: ChooserBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme resolved from dialogTheme is set after the caller's theme. A failure in either
        // step is ignored.
        try {
            intent.getIntExtra(OPTION_THEME, 0)
                .let { if (it != 0) setTheme(it) }
            resolveThemeAttr(this, android.R.attr.dialogTheme)
                .let { if (it != 0) setTheme(it) }
        } catch (ignored: Exception) {
        }
        val view = layoutInflater.inflate(R.layout.chooser, null, false)
            ?: throw NullPointerException("rootView")
        val frame = view as FrameLayout
        binding = ChooserBinding(frame)
        setContentView(frame)
        supportActionBar?.hide()
        val title = intent.getStringExtra(OPTION_TITLE) ?: ""
        val multiSelect = intent.getBooleanExtra(OPTION_MULTI_SELECT, false)
        // registerForActivityResult has to run before the activity is started, so the launcher is
        // built in onCreate ahead of showing the chooser.
        val launcher: ActivityResultLauncher<Intent> = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult(),
            PickerResultCallback(this)
        )
        // A chooser closed with no selected item ends the activity without launching anything.
        val onAppSelected: (ChooserFragment) -> Unit = { fragment ->
            val entry = fragment.selectedItem
            if (entry != null) {
                val pickerIntent: Intent
                if (entry.action.isEmpty()) {
                    // Without an action the entry is started with the file picker's extras
                    pickerIntent = Intent()
                    pickerIntent.setClassName(entry.packageName, entry.activityName)
                    // These keys match FilePickerActivity's multi-select, title and theme extras
                    // ("P10", "P01", "P09").
                    if (multiSelect) pickerIntent.putExtra(PICKER_OPTION_MULTI_SELECT, true)
                    if (title.isNotEmpty()) pickerIntent.putExtra(PICKER_OPTION_TITLE, title)
                    val themeRes = intent.getIntExtra(OPTION_THEME, 0)
                    if (themeRes != 0) pickerIntent.putExtra(PICKER_OPTION_THEME, themeRes)
                } else {
                    pickerIntent = Intent(entry.action)
                    pickerIntent.setClassName(entry.packageName, entry.activityName)
                    pickerIntent.type = "*/*"
                    if (entry.category.isNotEmpty()) pickerIntent.addCategory(entry.category)
                    if (multiSelect) pickerIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                }
                // If the launch throws, the exception text is shown and the dialog's callback
                // finishes the activity.
                try {
                    launcher.launch(pickerIntent, null)
                } catch (e: Exception) {
                    showMessageDialog(
                        this,
                        getString(R.string.error),
                        e.toString(),
                        false, false, null
                    ) { finish() }
                }
            } else finish()
        }
        val fragmentManager = supportFragmentManager
        val chooser = ChooserFragment()
        chooser.title = title
        chooser.callback = onAppSelected
        chooser.show(fragmentManager, true, null)
    }

    /**
     * Input for OpenDocumentContract. An empty title and a zero themeRes are left out of the
     * intent.
     */
    class ChooserOptions(
        val title: String,
        val multiSelect: Boolean,
        val themeRes: Int = 0
    )

    class OpenDocumentContract : ActivityResultContract<ChooserOptions, List<Uri>>() {

        override fun createIntent(context: Context, input: ChooserOptions): Intent {
            val intent = Intent(context, OpenDocumentChooserActivity::class.java)
            if (input.title.isNotEmpty()) intent.putExtra(OPTION_TITLE, input.title)
            if (input.multiSelect) intent.putExtra(OPTION_MULTI_SELECT, true)
            if (input.themeRes != 0) intent.putExtra(OPTION_THEME, input.themeRes)
            return intent
        }

        /**
         * Any result without OPTION_URIS, including one with no intent at all, gives an empty
         * list.
         */
        override fun parseResult(resultCode: Int, intent: Intent?): List<Uri> {
            if (intent != null && intent.hasExtra(OPTION_URIS)) {
                intent.getParcelableArrayListExtra<Uri>(OPTION_URIS)?.toList()?.let { return it }
            }
            return emptyList()
        }

    }

    companion object {
        private const val OPTION_TITLE = "P01"
        private const val OPTION_MULTI_SELECT = "P02"
        private const val OPTION_URIS = "P03"
        private const val OPTION_THEME = "P04"
        private const val PICKER_OPTION_TITLE = "P01"
        private const val PICKER_OPTION_THEME = "P09"
        private const val PICKER_OPTION_MULTI_SELECT = "P10"
        private const val KEY_LAST_PATH = "01"

        /**
         * Passes the result to PickedUriTask inside the activity's lifecycleScope, so that work is
         * tied to the activity's lifecycle.
         */
        internal class PickerResultCallback constructor(
            val activity: OpenDocumentChooserActivity
        ) : ActivityResultCallback<ActivityResult> {
            override fun onActivityResult(result: ActivityResult) {
                activity.lifecycleScope.launch { PickedUriTask(this@PickerResultCallback, result).run() }
            }
        }

        /**
         * Writes to a preferences file named after this class, separate from FilePickerActivity's
         * file, under the same key.
         */
        @JvmStatic
        fun saveLastPath(context: Context, path: String) {
            val sharedPreferences =
                context.getSharedPreferences(
                    OpenDocumentChooserActivity::class.java.simpleName,
                    Context.MODE_PRIVATE
                )
            sharedPreferences.edit().putString(KEY_LAST_PATH, path).apply()
        }

        /**
         * Copies into cacheDir/OpenDocumentChooserActivity under the last path segment. Example: a
         * uri path /docs/report.pdf becomes report.pdf, so uris ending in the same name share one
         * cache file. Returns a file Uri, or null on failure.
         */
        @JvmStatic
        fun copyUriToCache(activity: OpenDocumentChooserActivity, uri: Uri): Uri? {
            val baseDirectory = File(
                activity.cacheDir,
                OpenDocumentChooserActivity::class.java.simpleName
            )
            var path = uri.path
            // Uris without a path get a stable name derived from the whole uri
            if (path == null) path = UUID.nameUUIDFromBytes(uri.toString().toByteArray(Charsets.UTF_8)).toString()
            val file = File(baseDirectory, File(path).name)
            // Any failure, including a null stream hitting the !!, removes the partial copy and
            // gives null.
            try {
                // The mkdir result is not checked; if the folder is missing, FileOutputStream
                // throws and the catch returns null.
                baseDirectory.mkdir()
                activity.contentResolver.openInputStream(uri)!!.use { inputStream ->
                    FileOutputStream(file).use { inputStream.copyTo(it) }
                }
            } catch (ignored: Exception) {
                file.delete()
                return null
            }
            return Uri.fromFile(file)
        }
    }
}
