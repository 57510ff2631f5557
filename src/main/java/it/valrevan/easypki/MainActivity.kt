/*
 * Shows the certificate database in a grid at two levels. The top level lists each PKI by its
 * valid CA certificate; once a PKI is unlocked with its secret, the grid lists that PKI's own
 * valid certificates. mPkiId selects the level and mSecrets caches unlocked secrets by PKI id;
 * both survive recreation through the saved-instance bundle. Every level change rebuilds the
 * adapter cursor from certificateCursor and refreshes the menu. The options menu writes an
 * encrypted copy of the database file for sharing, or decrypts a chosen copy over it with a
 * rollback, and a long-press selection mode deletes or exports the checked entries.
 */
package it.valrevan.easypki

import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.GridView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import com.google.android.material.floatingactionbutton.FloatingActionButton
import it.valrevan.common.filepicker.OpenDocumentChooserActivity
import it.valrevan.common.saveto.SaveToDeviceStorageActivity
import it.valrevan.common.saveto.SendToChooserActivity
import it.valrevan.easypki.cert.AsymmetricKey
import it.valrevan.easypki.cert.X509Certificate
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.CertificateAdapter
import unnamed.CertificateExportFragment
import unnamed.PkiDatabase
import unnamed.MainBinding
import unnamed.showMessageDialog
import unnamed.showConfirmDialog
import unnamed.showInputDialog
import unnamed.DonateFragment
import unnamed.cipherPad

/**
 * The lateinit fields are all assigned in onCreate, so nothing may read them before it runs; the
 * launcher callbacks and listeners set there only fire afterwards.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Content URIs of the last export, kept in the saved state so the list outlives recreation;
     * null until an export has run.
     */
    var mShareFiles: ArrayList<Uri>? = null
    /**
     * Registered in onCreate before the activity starts, as the result API requires; its callback
     * restores a backup from the chosen document.
     */
    lateinit var mOpenDocumentLauncher: ActivityResultLauncher<OpenDocumentChooserActivity.ChooserOptions>
    /**
     * Starts certificate creation; its result is applied only while the grid shows the PKI list.
     */
    lateinit var mCertificateLauncher: ActivityResultLauncher<Intent>
    lateinit var mBinding: MainBinding
    lateinit var mDatabase: PkiDatabase
    lateinit var mAdapter: CertificateAdapter
    /**
     * 0 means the PKI list is shown, and a positive value is the id of the PKI whose certificates
     * are shown; the code tests both > 0 and != 0, so it expects only 0 or positive ids.
     */
    var mPkiId: Long = 0
    /**
     * Unlocked secrets keyed by the PKI id as a string, for example "3" mapped to that PKI's
     * secret; a PKI with a key here opens without a prompt.
     */
    lateinit var mSecrets: Bundle
    /**
     * Set when the selection mode starts, so dialogs and the export can close the mode later.
     */
    var mActionMode: ActionMode? = null

    /**
     * Back from a PKI's certificates returns to the PKI list instead of leaving; the action bar's
     * up arrow also comes here. From the list, back goes to the dispatcher.
     */
    override fun onBackPressed() {
        if (mPkiId > 0) {
            mPkiId = 0
            mAdapter.changeCursor(certificateCursor)
            invalidateOptionsMenu()
            supportActionBar?.setDisplayHomeAsUpEnabled(false)
        } else {
            onBackPressedDispatcher.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The current database file is renamed to a .bak copy and the chosen document is decrypted
        // into the database path. On success the .bak copy is deleted; on any failure it is
        // renamed back, so the old data is dropped only after the whole stream has decrypted.
        mOpenDocumentLauncher =
            registerForActivityResult(OpenDocumentChooserActivity.OpenDocumentContract()) { result ->
                val data = result.firstOrNull()
                if (data != null) {
                    var ok = true
                    // Closed first so the file can be renamed and rewritten.
                    mDatabase.close()
                    val dbBackupPath = mDatabase.helper.path + ".bak"
                    // If the rename fails nothing is touched, and the error dialog is shown.
                    if (File(mDatabase.helper.path).renameTo(File(dbBackupPath))) {
                        val cacheFile = File(dbBackupPath)
                        val buffer = ByteArray(1024)
                        val openFile = File(mDatabase.helper.path)
                        var input: InputStream? = null
                        var output: OutputStream? = null
                        try {
                            input = contentResolver.openInputStream(data)!!
                            output = openFile.outputStream()
                            // Uses the same AES key derivation as the backup branch of
                            // onOptionsItemSelected, so this reverses what backup wrote.
                            PkiDatabase.cipher.init(
                                Cipher.DECRYPT_MODE,
                                SecretKeySpec(PkiDatabase.digest.digest(cipherPad), "AES")
                            )
                            // Only the first decrypted chunk is checked, so a file that does not
                            // decrypt to the header fails before more than one chunk is written.
                            var first = true
                            while (true) {
                                val count = input.read(buffer)
                                if (count == -1)
                                    break
                                val plain = PkiDatabase.cipher.update(buffer, 0, count)
                                // A decrypted backup must start with the SQLite file header
                                if (first && String(plain, 0, 6, Charsets.UTF_8) != "SQLite") {
                                    input.close()
                                    output.close()
                                    throw Exception("Bad format!")
                                }
                                output.write(plain)
                                first = false
                            }
                            // doFinal returns the last block; if it throws, the catch below rolls
                            // the file back.
                            output.write(PkiDatabase.cipher.doFinal())
                            input.close()
                            output.close()
                        } catch (e: Exception) {
                            // Rollback: streams are closed, the partly written file is deleted and
                            // the .bak copy is moved back before the database reopens.
                            input?.close()
                            output?.close()
                            openFile.delete()
                            cacheFile.renameTo(File(mDatabase.helper.path))
                            mDatabase.open()
                            ok = false
                        }
                        // The backup copy is deleted only once the new file is fully written.
                        if (ok) {
                            cacheFile.delete()
                            mDatabase.open()
                        }
                    } else {
                        ok = false
                    }
                    if (!ok) {
                        showMessageDialog(
                            this,
                            getString(R.string.pki_import_title),
                            getString(R.string.pki_import_error),
                            false, false, null, null
                        )
                    } else {
                        // Secrets unlocked for the old database are dropped, so every PKI must be
                        // unlocked again.
                        mSecrets = Bundle()
                        mAdapter.changeCursor(certificateCursor)
                    }
                }
            }
        mCertificateLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
                if (result.resultCode == RESULT_OK && mPkiId == 0L) {
                    val data = result.data!!
                    mPkiId = data.getLongExtra("pki_id", 0)
                    mSecrets.putString(mPkiId.toString(), data.getStringExtra("secret"))
                    mAdapter.changeCursor(certificateCursor)
                    supportActionBar?.setDisplayHomeAsUpEnabled(true)
                    invalidateOptionsMenu()
                }
            }

        // The binding is built by hand from the inflated root, which is passed as both the root
        // view and the coordinator layout; a missing view throws with its resource name.
        val root = layoutInflater.inflate(R.layout.main, null, false)
        val fab = root.findViewById<FloatingActionButton>(R.id.fab)
            ?: throw NullPointerException("Missing required view with ID: " + root.resources.getResourceName(R.id.fab))
        val layout = root as CoordinatorLayout
        val grid = root.findViewById<GridView>(R.id.grid)
            ?: throw NullPointerException("Missing required view with ID: " + root.resources.getResourceName(R.id.grid))
        mBinding = MainBinding(layout, fab, layout, grid)

        setContentView(layout)
        // Created here but opened only in onStart and by certificateCursor.
        mDatabase = PkiDatabase(this)

        mAdapter = CertificateAdapter(this, null)

        mBinding.fab.setOnClickListener { view ->
            val i = Intent(this@MainActivity, NewCertificateActivity::class.java)
            // The creation screen gets the current level: 0 from the PKI list or the open PKI's
            // id, plus whatever secret is stored under that id.
            i.putExtra("pki_id", mPkiId)
            i.putExtra(
                "secret",
                mSecrets.getString(mPkiId.toString())
            )
            mCertificateLauncher.launch(i)
        }

        mBinding.grid.adapter = mAdapter
        // With modal multiple choice a long press starts the mode handled by MultiChoiceListener,
        // while plain taps go to the click listener below.
        mBinding.grid.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL)
        mBinding.grid.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                // Inside a PKI the row id is a certificate id; in the list it is a PKI id, because
                // certificateCursor renames pki._id to _id.
                if (mPkiId > 0) {
                    val i = Intent(this@MainActivity, ShowCertificateActivity::class.java)
                    i.putExtra("cert_id", id)
                    startActivity(i)
                } else if (mSecrets.containsKey(id.toString())) {
                    mPkiId = id
                    mAdapter.changeCursor(certificateCursor)
                    supportActionBar?.setDisplayHomeAsUpEnabled(true)
                    invalidateOptionsMenu()
                } else {
                    // Otherwise the secret is asked for, and the PKI opens only if its CA key,
                    // read with the secret returned by getSecret, is private.
                    showInputDialog(
                        this@MainActivity,
                        getString(R.string.enter_secret),
                        "",
                        null,
                        false,
                        true,
                        false
                    ) {
                        if (it.isConfirmed) {
                            // Keys are encrypted with getSecret's block, which a wrong secret does not give
                            val secret = mDatabase.getSecret(id, it.result!!)
                            val pki = mDatabase.getCaCertificate(id)
                            val key =
                                AsymmetricKey.fromPem(pki.getBlob(pki.getColumnIndex("key")), secret)
                            // If the key is not private, nothing is stored and the grid stays on
                            // the PKI list.
                            if (key.isPrivate) {
                                mSecrets.putString(id.toString(), secret)
                                mPkiId = id
                                mAdapter.changeCursor(certificateCursor)
                                supportActionBar?.setDisplayHomeAsUpEnabled(true)
                                invalidateOptionsMenu()
                            }
                            // The key and the cursor are released whether or not the PKI opened.
                            key.free()
                            pki.close()
                        }
                    }
                }
            }
        }

        mBinding.grid.setMultiChoiceModeListener(MultiChoiceListener())

        // Restores the level, the secrets and the shared files; the secrets bundle is read with !!
        // because onSaveInstanceState always writes it. The cursor itself is rebuilt in onStart.
        if (savedInstanceState != null) {
            mPkiId = savedInstanceState.getLong("mPkiId")
            mSecrets = savedInstanceState.getBundle("mSecrets")!!
            mShareFiles = savedInstanceState.getParcelableArrayList("mShareFiles")
            if (mPkiId != 0L)
                supportActionBar?.setDisplayHomeAsUpEnabled(true)
        } else {
            mSecrets = Bundle()
        }
    }

    /**
     * One file to share: its name inside the cache folder and its bytes.
     */
    class ExportedFile(val fileName: String, val content: ByteArray)

    /**
     * Turns each checked certificate of the open PKI into one or two files, reading its key with
     * the open PKI's secret. An exception on a certificate skips the rest of its work, but any
     * file already added for it stays in the list; an unknown ext adds nothing.
     */
    fun buildExportList(
        activity: MainActivity,
        ext: String?,
        password: String?,
        exportKeys: Boolean
    ): ArrayList<ExportedFile> {
        val exports = ArrayList<ExportedFile>()
        /**
         * Ids come from the _id column of certificateCursor; export is offered only inside a PKI,
         * so they are certificate ids.
         */
        for (id in activity.mBinding.grid.checkedItemIds) {
            var cursor: Cursor? = null
            try {
                cursor = activity.mDatabase.getCertificate(id)
                val name = cursor.getString(cursor.getColumnIndex("cn"))
                val crt = X509Certificate.fromPem(cursor.getBlob(cursor.getColumnIndex("crt")))
                // The key is read for every format, even pem or der without exportKeys, so a
                // certificate whose key cannot be read yields no files.
                val key = AsymmetricKey.fromPem(
                    cursor.getBlob(cursor.getColumnIndex("key")),
                    activity.mSecrets.getString(activity.mPkiId.toString())!!
                )
                cursor.close()
                when (ext) {
                    "p12" -> {
                        // PKCS#12 bundles the certificate, its key and the PKI's CA certificate
                        // under the password; with a null password no .p12 file is added.
                        cursor = activity.mDatabase.getCaCertificate(activity.mPkiId)
                        val caCertificate = X509Certificate.fromPem(cursor.getBlob(cursor.getColumnIndex("crt")))
                        cursor.close()
                        val bytes = if (password == null)
                            null
                        else
                            X509Certificate.toPkcs12(
                                crt.handle,
                                key.handle,
                                caCertificate.handle,
                                password
                            )
                        bytes?.let { exports.add(ExportedFile("${name}.p12", it)) }
                        caCertificate.release()
                    }

                    "pem" -> {
                        var bytes = X509Certificate.toPem(crt.handle)
                        exports.add(ExportedFile("${name}.pem", bytes))
                        // Keys go to a separate file only when exportKeys is set, for example a cn
                        // "web" gives web.pem and web_key.pem; the pem key gets the password, the
                        // der key does not.
                        if (exportKeys) {
                            bytes = AsymmetricKey.toPem(key.handle, password)
                            exports.add(ExportedFile("${name}_key.pem", bytes))
                        }
                    }

                    "der" -> {
                        var bytes = X509Certificate.toDer(crt.handle)
                        exports.add(ExportedFile("${name}.der", bytes))
                        if (exportKeys) {
                            bytes = AsymmetricKey.toDer(key.handle)
                            exports.add(ExportedFile("${name}_key.der", bytes))
                        }
                    }
                }
                key.free()
                crt.release()
            } catch (_: Exception) {

            }
            // Closes the cursor that was still open if an exception cut the loop body short.
            cursor?.close()
        }
        return exports
    }

    /**
     * Rebuilt by invalidateOptionsMenu after each level change: settings only inside a PKI, backup
     * and restore only in the PKI list.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        val inPki = mPkiId != 0L
        menu.findItem(R.id.settings).isVisible = inPki
        menu.findItem(R.id.backup).isVisible = !inPki
        menu.findItem(R.id.restore).isVisible = !inPki
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // The up arrow acts only while it is shown, which is inside a PKI, and then does
                // what back does.
                if ((supportActionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP) != 0)
                    onBackPressed()
                return true
            }
            R.id.settings -> {
                val i = Intent(this, PkiSettingsActivity::class.java)
                i.putExtra("pki_id", mPkiId)
                i.putExtra(
                    "secret",
                    mSecrets.getString(mPkiId.toString())
                )
                startActivity(i)
                return true
            }

            // The database file is encrypted into a file named like
            // EasyPKI-yyyy-MM-dd-HH-mm-ss.bak in the FileProvider cache folder, then offered
            // through the send chooser.
            R.id.backup -> {
                val fileName = "EasyPKI-" +
                        SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.getDefault()).format(Date()) + ".bak"
                // The shared folder is emptied first, so only the newest backup or export stays;
                // the export empties the same folder.
                val dir = File(cacheDir, "file-provider")
                dir.mkdir()
                try {
                    val oldFiles = dir.listFiles() ?: arrayOf()
                    oldFiles.forEach { it.delete() }
                } catch (_: Exception) {
                }
                val authority = "$packageName.fileprovider"
                val cacheFile = File(dir, fileName)
                // The URI uses this package's fileprovider authority, and the file is written
                // through that content URI.
                val uri = FileProvider.getUriForFile(this, authority, cacheFile)
                lifecycleScope.launch {
                    // Runs on the IO dispatcher. The database is closed for the copy and reopened
                    // in finally whatever happens, and the block yields the exception or null.
                    val error = withContext(Dispatchers.IO) {
                        mDatabase.close()
                        var input: InputStream? = null
                        var output: OutputStream? = null
                        try {
                            val buffer = ByteArray(1024)
                            val openFile = File(mDatabase.helper.path)
                            input = openFile.inputStream()
                            output = contentResolver.openOutputStream(uri)!!
                            PkiDatabase.cipher.init(
                                Cipher.ENCRYPT_MODE,
                                SecretKeySpec(PkiDatabase.digest.digest(cipherPad), "AES")
                            )
                            while (true) {
                                val count = input.read(buffer)
                                if (count == -1)
                                    break
                                output.write(PkiDatabase.cipher.update(buffer, 0, count))
                            }
                            // Writes the final padded block.
                            output.write(PkiDatabase.cipher.doFinal())
                            input.close()
                            output.close()
                            null
                        } catch (e: Exception) {
                            input?.close()
                            output?.close()
                            e
                        } finally {
                            mDatabase.open()
                        }
                    }
                    // On failure the exception text is shown and nothing is shared.
                    if (error != null) {
                        showMessageDialog(this@MainActivity, getString(R.string.error), error.toString(), false, false, null, null)
                        return@launch
                    }
                    SendToChooserActivity.HELPER.startChooser(
                        this@MainActivity,
                        getString(R.string.backup_tag),
                        uri,
                        fileName
                    )
                }
                return true
            }

            R.id.restore -> {
                // Restore asks first because it replaces the whole database; only a confirmation
                // starts the picker whose result the launcher from onCreate handles.
                showConfirmDialog(
                    this,
                    getString(R.string.open_document_tag),
                    getString(R.string.restore_message),
                    false,
                    false,
                    null
                ) {
                    if (it.isConfirmed) {
                        mOpenDocumentLauncher.launch(
                            OpenDocumentChooserActivity.ChooserOptions(
                                getString(R.string.open_document_tag),
                                false
                            )
                        )
                    }
                    // Any open selection mode is closed however the dialog ends.
                    mActionMode?.finish()
                }
                return true
            }

            R.id.donate -> {
                val donateFragment = DonateFragment()
                donateFragment.show(supportFragmentManager, "DDF")
                return true
            }

            else ->
                return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Saves what onCreate reads back; mSecrets goes into the saved bundle as is.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putLong("mPkiId", mPkiId)
        outState.putBundle("mSecrets", mSecrets)
        outState.putParcelableArrayList("mShareFiles", mShareFiles)
    }

    /**
     * Opens the database when the activity becomes visible and rebuilds the grid from it.
     */
    override fun onStart() {
        super.onStart()
        mDatabase.open()
        mAdapter.changeCursor(certificateCursor)
    }

    /**
     * Detaches the cursor before closing the database it reads from.
     */
    override fun onStop() {
        super.onStop()
        mAdapter.changeCursor(null)
        mDatabase.close()
    }

    // Valid certificates of the selected PKI, or the valid CA certificates of all PKIs
    val certificateCursor: Cursor
        get() {
            // Opens the database itself, so any caller can use this before onStart has run.
            mDatabase.open()
            // Inside a PKI, rows are that PKI's certificates with their is_ca flag; in the list,
            // the join gives one row per PKI, with pki._id renamed to _id so clicked and checked
            // ids are PKI ids.
            return if (mPkiId > 0)
                mDatabase.db.query(
                    "certificate",
                    arrayOf("_id", "serial", "cn", "is_ca"),
                    "pki = $mPkiId AND status = 'V'",
                    null,
                    null,
                    null,
                    null
                )
            else
                mDatabase.db.query(
                    "pki inner join certificate on pki._id = certificate.pki",
                    arrayOf(
                        "pki._id as _id",
                        "certificate.serial as serial",
                        "certificate.cn as cn"
                    ),
                    "certificate.is_ca = 1 AND certificate.status = 'V'",
                    null,
                    null,
                    null,
                    null
                )
        }

    /**
     * Drives the long-press selection: the title shows the checked count, for example "3" after
     * three items are checked, and the actions delete or export.
     */
    private inner class MultiChoiceListener : AbsListView.MultiChoiceModeListener {
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            mode.menuInflater.inflate(R.menu.check_menu, menu)
            // Export needs an open PKI's secret, so it is hidden in the PKI list.
            if (mPkiId == 0L)
                menu.findItem(R.id.certificates_export).isVisible = false
            mActionMode = mode
            mode.title = mBinding.grid.checkedItemCount.toString()
            return true
        }

        override fun onItemCheckedStateChanged(
            mode: ActionMode,
            position: Int,
            id: Long,
            checked: Boolean
        ) {
            mode.title = mBinding.grid.checkedItemCount.toString()
        }

        /**
         * Returning false leaves the menu built in onCreateActionMode unchanged.
         */
        override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
            return false
        }

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            when (item.itemId) {
                R.id.certificates_delete -> {
                    showConfirmDialog(
                        this@MainActivity,
                        getString(R.string.certificates_delete_label),
                        getString(R.string.certificates_delete_message),
                        false,
                        false,
                        null
                    ) {
                        if (it.isConfirmed) {
                            // In the PKI list the checked ids are PKI ids, so each selected PKI is
                            // deleted as a whole.
                            if (mPkiId == 0L) {
                                mBinding.grid.checkedItemIds.forEach {
                                    mDatabase.deletePki(it)
                                }
                            } else {
                                // The first row of a PKI is its CA certificate: deleting it removes the whole PKI
                                if (mBinding.grid.checkedItemPositions[0]) {
                                    mDatabase.deletePki(mPkiId)
                                    // With its PKI gone the view falls back to the list level.
                                    mPkiId = 0
                                    supportActionBar?.setDisplayHomeAsUpEnabled(false)
                                    invalidateOptionsMenu()
                                } else {
                                    // Otherwise only the checked certificate rows are removed by
                                    // id.
                                    mBinding.grid.checkedItemIds.forEach {
                                        mDatabase.db.delete(
                                            "certificate",
                                            "_id = $it",
                                            null
                                        )
                                    }
                                }
                            }
                            // The grid is queried again after any of the three kinds of delete.
                            mAdapter.changeCursor(certificateCursor)
                        }
                        // The selection mode closes whether or not the delete was confirmed.
                        mActionMode?.finish()
                    }
                    return true
                }

                R.id.certificates_export -> {
                    val exportFragment = CertificateExportFragment()
                    // The export starts in the lifecycle scope only after the fragment reports a
                    // confirmation; format, password and key flag are read from it.
                    exportFragment.callback = {
                        val fragment = it as CertificateExportFragment
                        if (fragment.isConfirmed) {
                            lifecycleScope.launch {
                                exportCertificates(fragment)
                            }
                        }
                    }
                    exportFragment.show(supportFragmentManager, true, null)
                    return true
                }
            }
            return false
        }

        override fun onDestroyActionMode(mode: ActionMode?) {
        }
    }

    companion object {
        init {
            // Loads the native library when the class is first initialized, before any activity
            // code runs.
            System.loadLibrary("easypki")
        }
    }
}

// Writes the selected certificates in the chosen format to the shared cache folder
private suspend fun MainActivity.exportCertificates(fragment: CertificateExportFragment) {
    // Same folder as backups; it is emptied before writing, so an earlier backup or export file is
    // removed.
    val dir = File(cacheDir, "file-provider")
    val uris = withContext(Dispatchers.IO) {
        dir.mkdir()
        dir.listFiles()?.forEach { it.delete() }
        // buildExportList does the database and key work here, off the main thread.
        buildExportList(this@exportCertificates, fragment.certificateFormat, fragment.password, fragment.keyProtected)
            .mapNotNull { exported ->
                val file = File(dir, exported.fileName)
                // A file whose name, taken from the certificate's cn, does not resolve directly
                // inside the folder is left out; for example a cn "a/b" gives a parent of folder/a
                // and is skipped.
                if (file.canonicalFile.parentFile != dir.canonicalFile)
                    return@mapNotNull null
                file.writeBytes(exported.content)
                FileProvider.getUriForFile(this@exportCertificates, "$packageName.fileprovider", file)
            }
    }
    // Stored in the field so the list also goes into the saved state.
    mShareFiles = ArrayList(uris)
    // Sent as ACTION_SEND_MULTIPLE with read permission granted on the content URIs.
    val intent = Intent(this, SaveToDeviceStorageActivity::class.java)
        .setAction(Intent.ACTION_SEND_MULTIPLE)
        .putParcelableArrayListExtra(Intent.EXTRA_STREAM, mShareFiles)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    startActivity(intent)
    // Closes the selection mode once the files have been handed off.
    mActionMode?.finish()
}
