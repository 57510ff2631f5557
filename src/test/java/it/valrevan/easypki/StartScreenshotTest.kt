/*
 * Renders the app's main screens to PNG files at a 360x640dp xhdpi size under Robolectric's native
 * graphics. The screens are the PKI list, the new PKI and new certificate forms, the file picker,
 * the save screen and the donate dialog. Each activity is built visible, the looper is advanced so
 * its layout and animations settle, and its decor view is drawn into a bitmap. Screens that
 * another screen starts are built from the intent it recorded, so they get the same extras as in
 * the app.
 */
package it.valrevan.easypki

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import it.valrevan.common.filepicker.FilePickerActivity
import it.valrevan.common.filepicker.OpenDocumentChooserActivity
import it.valrevan.common.saveto.SaveToDeviceStorageActivity
import it.valrevan.easypki.cert.CertificateTest.Companion.newCa
import java.io.File
import java.time.Duration
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import unnamed.PkiDatabase

/**
 * Starts the app from MainActivity, as Android starts it, and writes what its screens show as PNGs
 * to target/screenshots (the README's start command).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartScreenshotTest {

    private fun save(view: View, name: String) {
        // Advancing the main looper by 500 ms lets pending layout passes and short animations run
        // before drawing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The folder comes from the screenshot.dir system property, or target/screenshots when it
        // is not set.
        val dir = File(System.getProperty("screenshot.dir", "target/screenshots")).apply { mkdirs() }
        val file = File(dir, name)
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: $file")
        assertTrue(view.width > 0 && view.height > 0)
    }

    @Test
    fun mainScreen() {
        // One seeded PKI keeps the main list from being empty in its picture.
        val db = PkiDatabase(RuntimeEnvironment.getApplication())
        db.open()
        val (ca, key) = newCa("Home CA")
        db.insertPki("secret", ca, key, "SHA-256")
        db.close()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().visible().get()
        save(main.window.decorView, "main.png")
        main.mBinding.fab.performClick()
        val form = Robolectric.buildActivity(NewCertificateActivity::class.java,
            shadowOf(main).nextStartedActivityForResult.intent).setup().visible().get()
        save(form.window.decorView, "new_pki.png")
        // A nonzero pki_id with a secret shows the form for a certificate in an existing PKI
        // instead of a new PKI.
        val intent = Intent(main, NewCertificateActivity::class.java).putExtra("pki_id", 1L).putExtra("secret", "x")
        save(Robolectric.buildActivity(NewCertificateActivity::class.java, intent).setup().visible().get().window.decorView,
            "new_certificate.png")
        // The chooser is built from its own contract's intent and starts FilePickerActivity for a
        // result, which is then built from that recorded intent.
        val chooser = Robolectric.buildActivity(OpenDocumentChooserActivity::class.java,
            OpenDocumentChooserActivity.OpenDocumentContract().createIntent(main, OpenDocumentChooserActivity.ChooserOptions("Restore", false)))
            .setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val picker = Robolectric.buildActivity(FilePickerActivity::class.java, shadowOf(chooser).nextStartedActivityForResult.intent)
            .setup().visible().get()
        save(picker.window.decorView, "file_picker.png")
        val stream = File(main.filesDir, "ca.pem").apply { writeText("PEM") }
        // P01 points the save screen at filesDir, so it lists a real folder.
        val send = Intent(main, SaveToDeviceStorageActivity::class.java).setAction(Intent.ACTION_SEND)
            .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(stream)).putExtra("P01", main.filesDir.path)
        save(Robolectric.buildActivity(SaveToDeviceStorageActivity::class.java, send).setup().visible().get().window.decorView,
            "save_to_device.png")
        // The donate menu item opens a dialog, whose window is drawn after idling.
        shadowOf(main).clickMenuItem(R.id.donate)
        shadowOf(Looper.getMainLooper()).idle()
        save(ShadowDialog.getLatestDialog().window!!.decorView, "donate.png")
    }
}
