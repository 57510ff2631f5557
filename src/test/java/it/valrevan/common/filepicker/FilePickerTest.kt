/*
 * Drives the document chooser and the built-in file picker under Robolectric as real activities,
 * fed real intents and real files under filesDir. Each test starts an activity and idles the main
 * looper so that posted work and dialogs settle. It then acts through clicks, menu items or
 * injected results, and reads back the result intent. Chooser tests parse results through
 * OpenDocumentContract, as a caller would. Picker tests use the picker's extra keys as they stand.
 */
package it.valrevan.common.filepicker

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import unnamed.ChooserFragment

@RunWith(RobolectricTestRunner::class)
class FilePickerTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * One contract serves every test, both to build the start intent and to parse results.
     */
    private val contract = OpenDocumentChooserActivity.OpenDocumentContract()

    /**
     * Runs everything queued on the main looper. Without it, fragment transactions, posted work
     * and result handling would not have happened yet when the test asserts.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun startChooser(): OpenDocumentChooserActivity {
        val intent = contract.createIntent(context, OpenDocumentChooserActivity.ChooserOptions("Restore", false))
        // setup() takes the activity through create, start and resume, so its first actions have
        // already been posted.
        val activity = Robolectric.buildActivity(OpenDocumentChooserActivity::class.java, intent).setup().get()
        idle()
        return activity
    }

    @Test
    fun chooserTakesTheBuiltInPickerAndReturnsItsFile() {
        val activity = startChooser()
        // With no other document app registered, the first thing the chooser starts must be
        // FilePickerActivity, and the title given in ChooserOptions must reach it under P01.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(FilePickerActivity::class.java.name, started.intent.component!!.className)
        assertEquals("Restore", started.intent.getStringExtra("P01"))
        val file = File(context.filesDir, "backup.bak").apply { writeText("x") }
        // Feeds back a readable file's URI as the picker's answer; parseResult must then give
        // exactly that one URI.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        idle()
        assertTrue(activity.isFinishing)
        val shadow = shadowOf(activity)
        assertEquals(listOf(Uri.fromFile(file)), contract.parseResult(shadow.resultCode, shadow.resultIntent))

        // A picked document that cannot be read is not handed back as a cached copy
        val unreadable = startChooser()
        // A content URI under the app's package authority that points at no file.
        val gone = Uri.parse("content://${context.packageName}.fileprovider/file-provider/gone.bak")
        shadowOf(unreadable).receiveResult(shadowOf(unreadable).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(gone))
        // The handling may finish on another thread, so this polls up to 1501 times at 20 ms
        // apart, about 30 seconds, idling the looper each time until the activity finishes.
        for (i in 0..1500) if (!unreadable.isFinishing) { Thread.sleep(20); idle() }
        // An empty list means the unreadable pick is dropped without any URI being returned.
        assertEquals(emptyList<Uri>(), contract.parseResult(shadowOf(unreadable).resultCode, shadowOf(unreadable).resultIntent))

        val cancelled = startChooser()
        // A cancel with no data must also finish the chooser, with an empty result.
        shadowOf(cancelled).receiveResult(shadowOf(cancelled).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        idle()
        assertTrue(cancelled.isFinishing)
        assertEquals(emptyList<Uri>(), contract.parseResult(shadowOf(cancelled).resultCode, shadowOf(cancelled).resultIntent))
    }

    @Test
    fun chooserListsTheLastChoiceFirst() {
        // Registers two apps that answer ACTION_OPEN_DOCUMENT for any openable type, so the
        // chooser has more than one choice and shows its list.
        for (name in listOf("First", "Last")) {
            val info = ResolveInfo()
            info.activityInfo = ActivityInfo().apply { packageName = "com.$name"; this.name = "com.$name.Open" }
            info.activityInfo.applicationInfo = context.applicationInfo
            info.nonLocalizedLabel = name
            // The package manager must know the activity before a filter can be added to it, hence
            // this call comes first.
            shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName("com.$name", "com.$name.Open"))
            shadowOf(context.packageManager).addIntentFilterForActivity(
                ComponentName("com.$name", "com.$name.Open"),
                IntentFilter(Intent.ACTION_OPEN_DOCUMENT).apply { addCategory(Intent.CATEGORY_OPENABLE); addDataType("*/*") })
        }
        // Stores com.Last as the previous pick, in package/class form, so it must come first even
        // though it was registered second.
        OpenDocumentChooserActivity.saveLastPath(context, "com.Last/com.Last.Open")
        val activity = startChooser()
        val fragment = activity.supportFragmentManager.fragments.single() as ChooserFragment
        val list = fragment.requireDialog().findViewById<RecyclerView>(R.id.choices)
        val adapter = list.adapter as ChooserFragment.ChooserAdapter
        assertEquals(listOf("com.Last", "com.First"), adapter.items.map { it.packageName })
        // Measuring and laying out the list makes RecyclerView create holders; without that,
        // findViewHolderForAdapterPosition finds none.
        list.measure(0, 0)
        list.layout(0, 0, 500, 1000)
        // Position 1 is com.First once com.Last has moved to the top.
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        idle()
        assertEquals("com.First.Open", shadowOf(activity).nextStartedActivityForResult.intent.component!!.className)
        // The new pick replaces the old one under key "01", in the same package/class form that
        // saveLastPath wrote above.
        assertEquals("com.First/com.First.Open",
            context.getSharedPreferences("OpenDocumentChooserActivity", Context.MODE_PRIVATE).getString("01", null))
    }

    /**
     * Starts the picker at dir with P02 and P05 always set. Extra Booleans are put as they are,
     * lists become string lists, and values of other types are dropped. visible() attaches the
     * window, so clicks and menu items take effect.
     */
    private fun startPicker(dir: File, vararg extras: Pair<String, Any>): FilePickerActivity {
        val intent = Intent(context, FilePickerActivity::class.java).putExtra("P02", dir.absolutePath).putExtra("P05", true)
        for ((key, value) in extras) when (value) {
            is Boolean -> intent.putExtra(key, value)
            is ArrayList<*> -> intent.putStringArrayListExtra(key, ArrayList(value.map { it.toString() }))
        }
        val activity = Robolectric.buildActivity(FilePickerActivity::class.java, intent).setup().visible().get()
        idle()
        return activity
    }

    /**
     * Lays the list out 2000 pixels tall so every row gets a holder, then clicks the first item
     * with the given name. An absent name gives position -1 and a null holder, which fails the
     * test.
     */
    private fun click(activity: FilePickerActivity, name: String) {
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        list.measure(0, 0)
        list.layout(0, 0, 500, 2000)
        val position = activity.adapter.items.indexOfFirst { it.name == name }
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        idle()
    }

    private fun path(activity: FilePickerActivity) = activity.findViewById<TextView>(R.id.path_text).text.toString()

    @Test
    fun pickerWalksFoldersAndPicksAFile() {
        val root = File(context.filesDir, "walk").apply { mkdirs() }
        val sub = File(root, "sub").apply { mkdir() }
        val file = File(sub, "a.pem").apply { writeText("x") }
        val activity = startPicker(root)
        // The listing starts with ".." and then the folders; a.pem sits in sub, so it is not
        // listed at root.
        assertEquals(listOf("..", "sub"), activity.adapter.items.map { it.name })
        click(activity, "sub")
        assertEquals(sub.absolutePath, path(activity))
        // Back goes up one folder instead of leaving the picker.
        activity.onBackPressed()
        assertEquals(root.absolutePath, path(activity))
        click(activity, "sub")
        click(activity, "a.pem")
        // Clicking a file picks it, returning its path under P03 and its file URI as data.
        val result = shadowOf(activity).resultIntent
        assertEquals(file.absolutePath, result.getStringExtra("P03"))
        assertEquals(Uri.fromFile(file), result.data)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }

    @Test
    fun clearListsTheDeviceMemoryAndTheExternalFilesFolder() {
        // Points external storage at a folder under filesDir, so the first root is a known file.
        val device = File(context.filesDir, "storage/0").apply { mkdirs() }
        ShadowEnvironment.setExternalStorageDirectory(device.toPath())
        val external = context.getExternalFilesDir(null)!!
        val activity = startPicker(File(context.filesDir, "walk").apply { mkdirs() })
        shadowOf(activity).clickMenuItem(R.id.clear_button)
        // Clear lists the roots in storageRoots' order: device memory, then the external files
        // folder.
        assertEquals(listOf(device, external), activity.adapter.items)
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        list.measure(0, 0)
        list.layout(0, 0, 500, 2000)
        assertEquals(listOf("Device memory", "External memory"),
            (0..1).map { list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.name).text.toString() })
        // Each root must still be reachable after clearing again and clicking it by name.
        for (root in listOf(device, external)) {
            shadowOf(activity).clickMenuItem(R.id.clear_button)
            click(activity, root.name)
            assertEquals(root.absolutePath, path(activity))
        }
    }

    @Test
    fun saveModeAddsTheExtensionAndAsksBeforeOverwriting() {
        val root = File(context.filesDir, "save").apply { mkdirs() }
        File(root, "old.pem").writeText("x")
        // Save mode with the extensions .pem then .crt. A bare name gets the first one, so "new"
        // is returned as new.pem.
        val activity = startPicker(root, "P06" to true, "P04" to arrayListOf(".pem", ".crt"))
        activity.views.nameInput.setText("new")
        shadowOf(activity).clickMenuItem(R.id.confirm_button)
        assertEquals(File(root, "new.pem").absolutePath, shadowOf(activity).resultIntent.getStringExtra("P03"))

        val again = startPicker(root, "P06" to true, "P04" to arrayListOf(".pem"))
        // Clicking an existing file fills the name field with its name.
        click(again, "old.pem")
        assertEquals("old.pem", again.views.nameInput.text)
        shadowOf(again).clickMenuItem(R.id.confirm_button)
        idle()
        // Confirming an existing name must not finish the picker but open a dialog; only the
        // dialog's positive button returns the file.
        assertTrue(!again.isFinishing)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(File(root, "old.pem").absolutePath, shadowOf(again).resultIntent.getStringExtra("P03"))

        // Without a filter an empty name is refused, not taken as the folder
        val empty = startPicker(root, "P06" to true)
        shadowOf(empty).clickMenuItem(R.id.confirm_button)
        idle()
        assertTrue(empty.views.nameInput.hasError())
        // The same dialog is still the latest, so no overwrite dialog was opened for the empty
        // name.
        assertTrue(!empty.isFinishing && ShadowDialog.getLatestDialog() === dialog)
    }

    @Test
    fun createFolderMovesIntoIt() {
        val root = File(context.filesDir, "create").apply { mkdirs() }
        // With P07 set, the create-folder item opens a dialog. Confirming a name there must both
        // make the folder and move the picker into it.
        val activity = startPicker(root, "P07" to true)
        shadowOf(activity).clickMenuItem(R.id.create_folder_button)
        idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The dialog's field has no id to look it up by, so it is found by type.
        findLayout(dialog.window!!.decorView)!!.setText("certs")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(File(root, "certs").isDirectory)
        assertEquals(File(root, "certs").absolutePath, path(activity))
    }

    /**
     * Depth-first search through the view tree that returns the first TextInputLayout found, or
     * null when there is none.
     */
    private fun findLayout(view: android.view.View): it.valrevan.common.textfield.TextInputLayout? {
        if (view is it.valrevan.common.textfield.TextInputLayout) return view
        if (view is android.view.ViewGroup) for (i in 0 until view.childCount) findLayout(view.getChildAt(i))?.let { return it }
        return null
    }
}
