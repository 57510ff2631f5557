/*
 * Drives the save-to-device screens under Robolectric. It covers the send chooser, which forwards
 * a stream to SaveToDeviceStorageActivity or to a document creator, and the save screen, which
 * copies one or several streams into a folder. Each test builds its activities from explicit
 * intents and runs the main looper with idle() so that posted work completes. It then checks the
 * files on disk, the result intent and whether the activity is finishing. The static FileProvider
 * cache is cleared before every test so that content URIs resolve against that test's data folder.
 */
package it.valrevan.common.saveto

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import it.valrevan.common.textfield.TextInputLayout
import it.valrevan.easypki.R
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import unnamed.ChooserFragment
import unnamed.SendToChooserFragment

@RunWith(RobolectricTestRunner::class)
class SaveToTest {

    /**
     * Every file the tests write lives under this application's filesDir, which the copied
     * FileProvider comment treats as each test's own data folder.
     */
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * The destination folder is created when the test instance is built, so every save screen can
     * be pointed at an existing folder through P01.
     */
    private val target = File(context.filesDir, "target").apply { mkdirs() }

    /**
     * Runs every task already queued on the main looper, so clicks, dialogs and posted callbacks
     * take effect before the next assertion reads state.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    // FileProvider keeps the roots it resolved in a static cache, which outlives each test's data folder
    @org.junit.Before
    fun forgetFileProviderRoots() {
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .get(null) as MutableMap<*, *>).clear()
    }

    /**
     * writeText replaces any earlier content, so calling this twice with "cert.pem" gives the
     * second save a stream with the new text under the same name.
     */
    private fun source(name: String, text: String) = File(context.filesDir, name).apply { writeText(text) }

    /**
     * setup() drives create, start and resume, and the following idle() lets the screen finish its
     * posted work, such as listing the folder, before the test touches it.
     */
    private fun save(intent: Intent): SaveToDeviceStorageActivity {
        val activity = Robolectric.buildActivity(SaveToDeviceStorageActivity::class.java, intent).setup().get()
        idle()
        return activity
    }

    /**
     * P01 is put only when a folder is given, so passing null checks which folder the screen falls
     * back to.
     */
    private fun send(uri: Uri, folder: String?) =
        Intent(context, SaveToDeviceStorageActivity::class.java).setAction(Intent.ACTION_SEND)
            .putExtra(Intent.EXTRA_STREAM, uri).apply { folder?.let { putExtra("P01", it) } }

    @Test
    fun sendChooserHandsTheFileToTheSaveScreen() {
        // The file must sit under a root that the provider for this authority knows, or
        // getUriForFile throws IllegalArgumentException.
        val file = File(context.cacheDir, "file-provider").apply { mkdirs() }.let { File(it, "pki.bak") }
        file.writeText("backup")
        val uri = FileProvider.getUriForFile(context, "it.valrevan.easypki.fileprovider", file)
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // startChooser only records a start from the host, so the test launches
        // SendToChooserActivity itself from the intent that the host recorded.
        SendToChooserActivity.HELPER.startChooser(host, "backup", uri, "pki.bak")
        val chooser = Robolectric.buildActivity(SendToChooserActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        idle()
        // With no other choice taken, the chooser forwards the same stream as ACTION_SEND to the
        // save screen and finishes.
        val sent = shadowOf(chooser).nextStartedActivity
        assertEquals(SaveToDeviceStorageActivity::class.java.name, sent.component!!.className)
        assertEquals(Intent.ACTION_SEND, sent.action)
        assertEquals(uri, sent.getParcelableExtra(Intent.EXTRA_STREAM))
        assertTrue(chooser.isFinishing)

        // A P01 folder is added to the forwarded intent so the copy lands in target, and the name
        // field shows the name given to startChooser.
        val screen = save(sent.putExtra("P01", target.absolutePath))
        assertEquals("pki.bak", screen.binding.fileNameLayout.text)
        screen.binding.saveButton.performClick()
        assertEquals("backup", File(target, "pki.bak").readText())
    }

    @Test
    fun documentCreatorGetsACopy() {
        // Registers a fake activity that accepts ACTION_CREATE_DOCUMENT for any openable type, so
        // the chooser lists it among its choices.
        val creator = ComponentName("com.docs", "com.docs.Create")
        shadowOf(context.packageManager).addActivityIfNotPresent(creator)
        shadowOf(context.packageManager).addIntentFilterForActivity(creator,
            IntentFilter(Intent.ACTION_CREATE_DOCUMENT).apply { addCategory(Intent.CATEGORY_OPENABLE); addDataType("*/*") })
        val uri = Uri.fromFile(source("export.pem", "PEM"))
        // P02 carries the stream, and P03 carries the name that comes back below as EXTRA_TITLE.
        val intent = Intent(context, SendToChooserActivity::class.java).putExtra("P01", "export").putExtra("P02", uri)
            .putExtra("P03", "export.pem")
        val chooser = Robolectric.buildActivity(SendToChooserActivity::class.java, intent).setup().get()
        idle()
        val fragment = chooser.supportFragmentManager.fragments.single() as SendToChooserFragment
        val list = fragment.requireDialog().findViewById<RecyclerView>(R.id.choices)
        // RecyclerView creates view holders only after measure and layout, so without these two
        // calls findViewHolderForAdapterPosition returns null.
        list.measure(0, 0)
        list.layout(0, 0, 500, 1000)
        // The row is found by package name because the order of the items is not fixed by the
        // test.
        val position = (list.adapter as ChooserFragment.ChooserAdapter).items.indexOfFirst { it.packageName == "com.docs" }
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        idle()
        val started = shadowOf(chooser).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, started.action)
        assertEquals("export.pem", started.getStringExtra(Intent.EXTRA_TITLE))
        // the creator hands back an existing, longer document
        val document = File(target, "document.pem").apply { writeText("an older and longer text") }
        // For example, the 24-character old text overwritten in place with "PEM" would read
        // "PEMolder and longer text", so the check below proves the document is truncated before
        // it is written.
        shadowOf(chooser).receiveResult(started, Activity.RESULT_OK, Intent().setData(Uri.fromFile(document)))
        idle()
        assertEquals("PEM", document.readText())
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).resultCode)
        assertTrue(chooser.isFinishing)
    }

    @Test
    fun savesOneStreamUnderTheTypedName() {
        val uri = Uri.fromFile(source("cert.pem", "PEM"))
        val activity = save(send(uri, target.absolutePath))
        // The typed name replaces the prefilled stream name and decides the output file's name.
        activity.binding.fileNameLayout.text = "typed.pem"
        activity.binding.saveButton.performClick()
        assertEquals("PEM", File(target, "typed.pem").readText())
        // The result hands back the folder in P01; the next save screen, started without P01,
        // shows that same folder.
        assertEquals(target.absolutePath, shadowOf(activity).resultIntent.getStringExtra("P01"))
        assertTrue(activity.isFinishing)

        // the folder is remembered; an existing file is overwritten only when confirmed
        val again = save(send(Uri.fromFile(source("cert.pem", "NEW")), null))
        assertEquals(target.path, again.binding.pathView.text.toString())
        // a long press selects nothing here: the tap after it still gives the file's name
        again.binding.recyclerView.apply { measure(0, 0); layout(0, 0, 500, 1000) }
        // This is the row of the file saved just above; the list holds File objects of the shown
        // folder.
        val row = again.binding.recyclerView.findViewHolderForAdapterPosition(again.adapter.items.indexOf(File(target, "typed.pem")))!!.itemView
        // performLongClick returns false when no listener consumes the press.
        assertFalse(row.performLongClick())
        row.performClick()
        assertEquals("typed.pem", again.binding.fileNameLayout.text)
        again.binding.saveButton.performClick()
        idle()
        // Because typed.pem already exists, the save stops at a confirmation dialog and the screen
        // stays open until its positive button is pressed.
        assertFalse(again.isFinishing)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("NEW", File(target, "typed.pem").readText())

        val outside = save(send(uri, target.absolutePath))
        // "../x" would resolve to filesDir/x, outside target, so the screen must refuse it: the
        // result carries a P03 string and no such file appears.
        outside.binding.fileNameLayout.text = "../x"
        outside.binding.saveButton.performClick()
        assertNotNull(shadowOf(outside).resultIntent.getStringExtra("P03"))
        assertFalse(File(context.filesDir, "x").exists())
    }

    @Test
    fun savesSeveralStreamsUnderTheirNames() {
        val uris = arrayListOf(Uri.fromFile(source("a.pem", "A")), Uri.fromFile(source("b.pem", "B")))
        // With ACTION_SEND_MULTIPLE each stream keeps its own name, which is why the name row is
        // hidden.
        val intent = Intent(context, SaveToDeviceStorageActivity::class.java).setAction(Intent.ACTION_SEND_MULTIPLE)
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris).putExtra("P01", target.absolutePath)
        val activity = save(intent)
        assertEquals(View.GONE, activity.binding.fileNameRow.visibility)
        activity.binding.saveButton.performClick()
        assertEquals("A", File(target, "a.pem").readText())
        assertEquals("B", File(target, "b.pem").readText())
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }

    @Test
    fun createFolderMovesIntoIt() {
        val activity = save(send(Uri.fromFile(source("c.pem", "C")), target.absolutePath))
        // The menu item opens a dialog with a text field for the new folder's name.
        shadowOf(activity).clickMenuItem(R.id.create_folder_button)
        idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        findLayout(dialog.window!!.decorView)!!.text = "certs"
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // After the folder is created, both targetDir and the shown path move into it.
        assertEquals(File(target, "certs").path, activity.targetDir!!.path)
        assertEquals(File(target, "certs").path, activity.binding.pathView.text.toString())
    }

    /**
     * Depth-first search of the view tree that returns the first TextInputLayout found, or null
     * when there is none.
     */
    private fun findLayout(view: View): TextInputLayout? {
        if (view is TextInputLayout) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) findLayout(view.getChildAt(i))?.let { return it }
        return null
    }
}
