/*
 * Activity that saves one or more shared content URIs into a folder the user picks on device
 * storage. onCreate reads the URIs from a send or multiple-send intent, resolves a starting folder
 * and lists it through FileListAdapter. The clear, create-folder and save controls then move or
 * use targetDir, which every method reads. Saving copies each URI's stream into targetDir,
 * remembers the folder in preferences, sets the result and finishes. With exactly one URI the user
 * edits the file name, and an existing file prompts before overwrite; with several, each file
 * keeps its URI's last path segment.
 */
package it.valrevan.common.saveto;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;

import it.valrevan.common.filepicker.R;
import it.valrevan.common.textfield.TextInputLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;

import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.io.ByteStreamsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import unnamed.ConfirmResult;
import unnamed.Dialogs;
import unnamed.FileListAdapter;
import unnamed.InputDialogResult;
import unnamed.ItemClickListener;
import unnamed.SaveBinding;
import unnamed.TextFieldOptions;

@SuppressWarnings("SameParameterValue")
public final class SaveToDeviceStorageActivity extends AppCompatActivity {

    public static final int NO_FLAGS = 0;

    /**
     * Filled once in onCreate; whether its size is exactly 1 switches between the editable
     * single-name mode and batch mode throughout.
     */
    public final ArrayList<Uri> selectedUris = new ArrayList<>();

    public SaveBinding binding;

    public SharedPreferences prefs;

    public FileListAdapter adapter;

    /**
     * Folder being browsed and the save destination; null means no folder is chosen, which
     * disables the save button.
     */
    public File targetDir;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The legacy storage permissions are only requested on API 16 through 28 and skipped from
        // API 29 on; the answer arrives in onRequestPermissionsResult under request code 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
        }

        // Theme id from the "P02" extra, which SendToChooserActivity forwards; 0 or any failure
        // keeps the default. It is applied before the layout is inflated.
        try {
            int theme = getIntent().getIntExtra("P02", 0);
            if (theme != 0) {
                setTheme(theme);
            }
        }
        catch (Exception ignored) {
        }

        View root = getLayoutInflater().inflate(R.layout.save_to_device, null, false);

        LinearLayout buttonsLayout = root.findViewById(R.id.buttons_layout);
        Button cancelButton = root.findViewById(R.id.cancel_button);
        TextView pathView = root.findViewById(R.id.path_text);
        LinearLayout pathLayout = root.findViewById(R.id.path_layout);
        Button clearButton = root.findViewById(R.id.clear_button);
        Button createFolderButton = root.findViewById(R.id.create_folder_button);
        RecyclerView recyclerView = root.findViewById(R.id.recycler_view);
        Button saveButton = root.findViewById(R.id.save_button);
        TextInputLayout fileNameLayout = root.findViewById(R.id.name_input);
        TextInputEditText fileNameEdit = root.findViewById(R.id.name_input_edit);
        LinearLayout fileNameRow = root.findViewById(R.id.save_bar);
        TextView titleView = root.findViewById(R.id.title_text);

        // The layout variants may omit only the optional views
        int missingId = 0;

        // Only the first missing required view in this order is reported, as a
        // NullPointerException naming its resource.
        if (cancelButton == null) {
            missingId = R.id.cancel_button;
        }
        else if (pathView == null) {
            missingId = R.id.path_text;
        }
        else if (recyclerView == null) {
            missingId = R.id.recycler_view;
        }
        else if (saveButton == null) {
            missingId = R.id.save_button;
        }
        else if (fileNameLayout == null) {
            missingId = R.id.name_input;
        }
        else if (fileNameEdit == null) {
            missingId = R.id.name_input_edit;
        }
        else if (fileNameRow == null) {
            missingId = R.id.save_bar;
        }

        if (missingId != 0) {
            String resourceName = root.getResources().getResourceName(missingId);
            throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
        }

        binding = new SaveBinding(root, buttonsLayout, cancelButton, pathView, pathLayout, clearButton, createFolderButton,
                recyclerView, saveButton, fileNameLayout, fileNameEdit, fileNameRow, titleView);
        setContentView(root);

        // Preferences named after this class hold the last used folder under key "01".
        prefs = getSharedPreferences(SaveToDeviceStorageActivity.class.getSimpleName(), Context.MODE_PRIVATE);

        binding.saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // One URI: the name comes from the editable field, so a field error blocks saving
                // and an existing file needs a decision. For example, an existing writable "a.txt"
                // asks to overwrite, while a read-only one shows an error and saves nothing.
                // Several URIs skip these checks.
                if (selectedUris.size() == 1) {
                    if (binding.fileNameLayout.hasError()) {
                        return;
                    }

                    String fileName = binding.fileNameLayout.getText();
                    File targetFile = new File(targetDir.getAbsolutePath() + "/" + fileName);

                    if (targetFile.exists()) {
                        if (targetFile.canWrite()) {
                            Dialogs.showConfirmDialog(SaveToDeviceStorageActivity.this, getString(R.string.ask_file_exists), getString(R.string.ask_file_overwrite, fileName), false, false, null, new Function1() {
                                @Override
                                public Object invoke(Object result) {
                                    if (((ConfirmResult) result).isConfirmed()) {
                                        saveAllFiles(SaveToDeviceStorageActivity.this);
                                    }
                                    return Unit.INSTANCE;
                                }
                            });
                        }
                        else
                        {
                            Dialogs.showMessageDialog(SaveToDeviceStorageActivity.this, getString(R.string.error), getString(R.string.error_overwrite), false, false, null, null);
                        }
                    }
                    else
                    {
                        saveAllFiles(SaveToDeviceStorageActivity.this);
                    }
                }
                else
                {
                    saveAllFiles(SaveToDeviceStorageActivity.this);
                }
            }
        });

        // Action 0 finishes without saving or setting a result.
        binding.cancelButton.setOnClickListener(new ButtonClickListener(0, this));

        setTitle(R.string.save_to_device);

        // The compact layout carries its own title, clear and create-folder controls instead of
        // the action bar; each may be absent from the layout, hence the null checks.
        if (Dialogs.useCompactLayout(this))
        {
            if (getSupportActionBar() != null) {
                getSupportActionBar().hide();
            }

            if (binding.titleView != null)
            {
                binding.titleView.setText(R.string.save_to_device);
            }

            if (binding.clearButton != null)
            {
                binding.clearButton.setOnClickListener(new ButtonClickListener(1, this));
            }

            if (binding.createFolderButton != null)
            {
                binding.createFolderButton.setOnClickListener(new ButtonClickListener(2, this));
            }
        }

        Intent intent = getIntent();

        // ACTION_SEND carries a single URI; any other action is read as a list under the same
        // EXTRA_STREAM key, and a missing extra leaves the list empty.
        if (Intrinsics.areEqual(Intent.ACTION_SEND, intent.getAction()))
        {
            Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);

            if (uri != null) {
                selectedUris.add(uri);
            }
        }
        else
        {
            ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);

            if (uris != null) {
                selectedUris.addAll(uris);
            }
        }

        // The name field starts with the URI's last path segment, or empty when it has none; input
        // options are only set in single mode and cleared otherwise.
        if (selectedUris.size() == 1)
        {
            binding.fileNameRow.setVisibility(View.VISIBLE);
            String lastPathSegment = CollectionsKt.first(selectedUris).getLastPathSegment();
            binding.fileNameLayout.setText(lastPathSegment == null ? "" : lastPathSegment);
            binding.fileNameLayout.setInputOptions(new TextFieldOptions(false, 1), true);
        }
        else
        {
            binding.fileNameRow.setVisibility(View.GONE);
            binding.fileNameLayout.setText("");
            binding.fileNameLayout.setInputOptions(null, false);
        }

        targetDir = null;

        String path = null;

        // On a fresh start the caller's "P01" path wins over the remembered one; after recreation
        // only the path saved in onSaveInstanceState is used, even when it is absent.
        if (savedInstanceState == null)
        {
            path = intent.getStringExtra("P01");

            if (path == null)
            {
                path = prefs.getString("01", null);
            }
        }
        else
        {
            path = savedInstanceState.getString("01");
        }

        if (path != null)
        {
            targetDir = new File(path);
        }

        // A file path is narrowed to its folder, so "/sdcard/Download/a.txt" becomes
        // "/sdcard/Download"; anything that is still not a readable folder is dropped to null.
        if (targetDir != null && !targetDir.isDirectory())
        {
            targetDir = targetDir.getParentFile();
        }

        if (targetDir != null && (!targetDir.isDirectory() || !targetDir.canRead()))
        {
            targetDir = null;
        }

        // Saving needs write access; the path label shows the folder or stays empty.
        if (targetDir != null) {
            binding.saveButton.setEnabled(targetDir.canWrite());
            binding.pathView.setText(targetDir.getPath());
        }
        else
        {
            binding.saveButton.setEnabled(false);
            binding.pathView.setText("");
        }

        // The list starts at targetDir, which may be null.
        adapter = new FileListAdapter(this, targetDir, new String[0]);
        adapter.selectionDisabled = true;

        RecyclerView.LayoutManager layoutManager;

        // R.bool.grid picks a four-column grid; otherwise a vertical list with divider lines.
        if (getResources().getBoolean(R.bool.grid)) {
            layoutManager = new GridLayoutManager(SaveToDeviceStorageActivity.this, 4);
        }
        else {
            layoutManager = new LinearLayoutManager(SaveToDeviceStorageActivity.this, LinearLayoutManager.VERTICAL, false);
            binding.recyclerView.addItemDecoration(new DividerItemDecoration(binding.recyclerView.getContext(), DividerItemDecoration.VERTICAL));
        }

        binding.recyclerView.setLayoutManager(layoutManager);
        binding.recyclerView.setAdapter(adapter);

        adapter.onItemClickListener = new ItemClickListener<>(this);

        // Keeps the soft keyboard hidden when the window opens, even when the name field is shown.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    /**
     * Leaves no destination: the label empties and the list reloads for null. Invalidating the
     * menu reruns onCreateOptionsMenu, which disables save and hides create-folder.
     */
    public final void clearTargetDir() {
        targetDir = null;

        binding.pathView.setText("");
        adapter.loadDirectory(targetDir);

        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.save_to_device, menu);

        // Recomputed on every menu invalidation, so the save button, the toolbar item and the
        // compact button all follow targetDir's write access.
        boolean writeEnabled = targetDir != null && targetDir.canWrite();

        binding.saveButton.setEnabled(writeEnabled);

        menu.findItem(R.id.create_folder_button).setVisible(writeEnabled);

        if (Dialogs.useCompactLayout(this)) {
            if (binding.createFolderButton != null) {
                binding.createFolderButton.setEnabled(writeEnabled);
            }
        }

        return true;
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // Clear does not return early, so the base class also receives this item.
        if (itemId == R.id.clear_button)
        {
            clearTargetDir();
        }
        else if (itemId == R.id.create_folder_button)
        {
            showCreateFolderDialog();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty grantResults means the request was interrupted and is treated like a denial,
        // which finishes the activity. Only the first entry, the write permission, is checked. On
        // a grant with no folder, the list reloads for null now that access is granted.
        if (requestCode == 1) {
            if (!(grantResults.length == 0) && ArraysKt.first(grantResults) == PackageManager.PERMISSION_GRANTED) {
                if (targetDir == null) {
                    adapter.loadDirectory(null);
                }
            }
            else
            {
                finish();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A null folder is not stored, so recreation then resolves to no folder rather than to the
        // remembered one.
        if (targetDir != null) {
            outState.putString("01", targetDir.getAbsolutePath());
        }
    }

    public final void showCreateFolderDialog() {
        Dialogs.showInputDialog(this, getString(R.string.create_folder), getString(R.string.cancel), null, true, false, false, null, new Function1() {
            @Override
            public Object invoke(Object result) {
                // Cancel or an empty name does nothing. mkdir creates one level and returns false
                // when the name exists or cannot be made, leaving the current folder; on success
                // the view moves into the new folder.
                if (((InputDialogResult) result).isConfirmed() && ((InputDialogResult) result).getResult().length() > 0) {
                    File newFolder = new File(targetDir, ((InputDialogResult) result).getResult());

                    if (newFolder.mkdir()) {
                        targetDir = newFolder;

                        binding.pathView.setText(targetDir.getPath());
                        adapter.loadDirectory(targetDir);
                    }
                }
                return Unit.INSTANCE;
            }
        });
    }

    public static final void saveAllFiles(SaveToDeviceStorageActivity activity) {
        // The folder is remembered before copying, so it is kept even if every copy fails.
        activity.prefs.edit().putString("01", activity.targetDir.getAbsolutePath()).apply();

        for (Uri uri: activity.selectedUris) {
            try {
                String fileName;

                // Single mode rereads the field and stops on an error; with several URIs, each one
                // uses its last path segment, or an empty name when it has none.
                if (activity.selectedUris.size() == 1) {
                    if (activity.binding.fileNameLayout.hasError()) {
                        return;
                    }

                    fileName = activity.binding.fileNameLayout.getText();
                }
                else
                {
                    String segment = uri.getLastPathSegment();
                    fileName = (segment != null) ? segment : "";
                }

                File targetFile = new File(activity.targetDir, fileName);

                // Rejects names that resolve outside the folder, such as "../x", and an empty
                // name, which resolves to the folder itself; the failure is then reported like any
                // copy error.
                if (!isInsideDir(activity.targetDir, targetFile)) {
                    throw new IOException("Invalid file name: " + fileName);
                }

                // Both streams close after each copy and an existing file is overwritten; data
                // moves in 8192-byte chunks.
                try (InputStream srcStream = activity.getContentResolver().openInputStream(uri);
                     FileOutputStream dstStream = new FileOutputStream(targetFile)) {
                    ByteStreamsKt.copyTo(srcStream, dstStream, 8192);
                }

                Intent answer = new Intent();
                answer.putExtra("P01", activity.targetDir.getAbsolutePath());

                // Each URI replaces the result, so the caller receives only the last file's
                // outcome: "P01" with the folder on success or "P03" with the message on failure,
                // both under RESULT_OK.
                activity.setResult(Activity.RESULT_OK, answer);
            }
            catch (Exception e)
            {
                Intent answer = new Intent();
                answer.putExtra("P03", e.getMessage());

                activity.setResult(Activity.RESULT_OK, answer);
            }
        }

        activity.finish();
    }

    /**
     * Canonical paths resolve "..", "." and symlinks before comparing. The trailing separator
     * stops sibling prefixes from matching: with base "/data/out", "/data/out/f" passes while
     * "/data/outside/f" and "/data/out" itself fail.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return file.getCanonicalPath().startsWith(prefix);
    }



}
