/*
 * Lets the user pick a folder on local storage and copies one or more shared content URIs into it.
 * On creation it reads the URIs from the launching intent: a single stream for ACTION_SEND,
 * otherwise a stream list. It also reads an optional theme ("P02") and a start path ("P01", or
 * "S01" after recreation). Tapping entries changes the shared currentDir, and each change
 * re-checks write access through the options menu, which enables saving and folder creation. Save
 * copies each stream, sets a result carrying the folder path ("P01") or an error message ("P03"),
 * and finishes.
 */
package it.valrevan.common.saveto;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.valrevan.common.R;
import it.valrevan.common.adapter.RecyclerAdapter;
import it.valrevan.common.dialog.DialogResultListener;
import it.valrevan.common.dialog.InputDialogFragment;
import it.valrevan.common.filepicker.FileListAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class SendToSdCardActivity extends AppCompatActivity {

  /**
   * Null means no folder is selected; saving is then disabled and the path label is blank.
   */
  private File currentDir;

  private FileListAdapter fileAdapter;

  private TextView currentPathView;
  private View saveAsGroup;
  private TextView saveAsNameView;
  private RecyclerView recyclerView;
  private Button saveButton, cancelButton;
  private ArrayList<Uri> selectedUris;

  /**
   * Canonical paths resolve "..", "." and symlinks before comparing. The trailing separator stops
   * a sibling prefix from matching: for dir "/sd/a" and file "/sd/ab", "/sd/ab" does not start
   * with "/sd/a/", so the result is false. A name like "../x" resolves to "/sd/x" and also fails.
   */
  private static boolean isInsideDirectory(File dir, File file) throws IOException {
    String dirPath = dir.getCanonicalPath();
    if (!dirPath.endsWith(File.separator)) {
      dirPath += File.separator;
    }
    return file.getCanonicalPath().startsWith(dirPath);
  }

  /**
   * Asks for write and read together with request code 1, only when write is not already granted;
   * onRequestPermissionsResult closes the activity on denial.
   */
  private void requestStoragePermission() {
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      ActivityCompat.requestPermissions(this,
          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
    }
  }

  private void setupFileList() {
    // Large screen shows a grid of 4 columns, small screen a single list with dividers
    RecyclerView.LayoutManager mLayoutManager;
    boolean isLargeLayout = getResources().getBoolean(R.bool.large_layout);
    if (isLargeLayout) {
      mLayoutManager = new GridLayoutManager(this, 4);
    } else {
      mLayoutManager = new LinearLayoutManager(this);
      recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), LinearLayoutManager.VERTICAL));
    }
    recyclerView.setLayoutManager(mLayoutManager);
    recyclerView.setAdapter(fileAdapter);
    fileAdapter.setOnItemClickListener(new RecyclerAdapter.OnItemClickListener<File>() {
      @Override
      public void onItemClick(File selected, int position) {
        // A ".." entry moves to the parent, and a directory is entered only if it is both
        // executable and readable. Otherwise a toast is shown and the method returns before the
        // menu refresh.
        if (selected.getName().equals("..") || selected.isDirectory()) {
          if (selected.getName().equals("..")) {
            currentDir = new File(currentDir.getParent());
          } else {
            if (selected.canExecute() && selected.canRead()) {
              currentDir = selected;
            } else {
              Toast.makeText(SendToSdCardActivity.this, R.string.error_access_denied, Toast.LENGTH_SHORT).show();
              return;
            }
          }
          fileAdapter.setDirectory(currentDir);
          currentPathView.setText(currentDir != null ? currentDir.getPath() : "");
        } else if (saveAsGroup.getVisibility() == View.VISIBLE) {
          saveAsNameView.setText(selected.getName());
        }
        // Rebuilds the menu so onCreateOptionsMenu re-evaluates write access for the new folder.
        invalidateOptionsMenu();
      }
    });
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestStoragePermission();

    try {
      // A theme id of 0 (also the default when absent) keeps the manifest theme; it must be
      // applied before setContentView to take effect.
      int theme = getIntent().getIntExtra("P02", 0);
      if (theme != 0)
        setTheme(theme);
    } catch (Exception e) {
    }

    setContentView(R.layout.send_to_sdcard);
    currentPathView = (TextView) findViewById(R.id.current_path);
    saveAsGroup = findViewById(R.id.save_as_grp);
    saveAsNameView = (TextView) findViewById(R.id.save_as);
    recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
    saveButton = (Button) findViewById(R.id.save);
    cancelButton = (Button) findViewById(R.id.cancel);
    saveButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // With exactly one URI the target name comes from the editable field, and an empty name
        // shows an error and returns without finishing. With several URIs each keeps its URI's
        // last path segment. A failure on one URI does not stop the loop. Each pass overwrites the
        // previous setResult, so only the last URI's outcome is returned, always with RESULT_OK.
        if (selectedUris != null) {
          File outputFile;
          // One 1 KB buffer is reused for every copy.
          byte[] buffer = new byte[1024];
          int len;
          for (Uri uri : selectedUris) {
            try {
              String outputFileName;

              if (selectedUris.size() == 1) {
                outputFileName = saveAsNameView.getText().toString();
                if (outputFileName.isEmpty()) {
                  saveAsNameView.setError(getString(R.string.error_mandatory_field));
                  return;
                }
              } else {
                outputFileName = uri.getLastPathSegment();
              }

              outputFile = new File(currentDir, outputFileName);
              // Rejects names that resolve outside currentDir, such as "../x"; the thrown message
              // reaches the caller under "P03".
              if (currentDir != null && !isInsideDirectory(currentDir, outputFile)) {
                throw new IOException("Invalid file name: " + outputFileName);
              }
              // Try-with-resources closes both streams even if reading fails; FileOutputStream
              // replaces any existing file of the same name.
              try (InputStream inputStream = getContentResolver().openInputStream(uri);
                   FileOutputStream outputStream = new FileOutputStream(outputFile)) {
                while ((len = inputStream.read(buffer)) != -1)
                  outputStream.write(buffer, 0, len);
              }
              Intent returnFileIntent = new Intent();
              returnFileIntent.putExtra("P01", currentDir.getAbsolutePath());
              setResult(RESULT_OK, returnFileIntent);
            } catch (Exception e) {
              Intent returnFileIntent = new Intent();
              returnFileIntent.putExtra("P03", e.getMessage());
              setResult(RESULT_OK, returnFileIntent);
            }
          }
        }

        // Also reached when there are no URIs, so Save then just closes with no result set.
        finish();
      }
    });
    cancelButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });

    setTitle(R.string.save_to_sd_card);

    Intent intent = getIntent();
    // ACTION_SEND carries one stream extra; any other action is read as a list of streams.
    if (Intent.ACTION_SEND.equals(intent.getAction())) {
      Uri fileUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
      if (fileUri != null) {
        selectedUris = new ArrayList<>();
        selectedUris.add(fileUri);
      }
    } else {
      selectedUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
    }

    // The save-as field appears only for a single URI and is prefilled with its last path segment.
    if (selectedUris != null && selectedUris.size() == 1) {
      saveAsGroup.setVisibility(View.VISIBLE);
      saveAsNameView.setText(selectedUris.get(0).getLastPathSegment());
    } else {
      saveAsGroup.setVisibility(View.GONE);
      saveAsNameView.setText("");
    }

    String path;
    // A fresh start takes the caller's "P01" path; a recreated activity takes the "S01" value
    // written in onSaveInstanceState.
    if (savedInstanceState == null) {
      currentDir = null;
      path = intent.getStringExtra("P01");
    } else {
      path = savedInstanceState.getString("S01");
    }

    if (path != null) {
      currentDir = new File(path);
    }

    // A path naming a file falls back to its folder, for example "/sd/docs/a.txt" becomes
    // "/sd/docs". The next check drops it to null if the result is not a readable directory.
    if (currentDir != null && !currentDir.isDirectory()) {
      currentDir = currentDir.getParentFile();
    }

    if (currentDir != null && (!currentDir.isDirectory() || !currentDir.canRead())) {
      currentDir = null;
    }

    if (currentDir != null) {
      saveButton.setEnabled(currentDir.canWrite());
      currentPathView.setText(currentDir.getPath());
    } else {
      saveButton.setEnabled(false);
      currentPathView.setText("");
    }

    // Built after currentDir is resolved so the first listing starts at that folder.
    fileAdapter = new FileListAdapter(SendToSdCardActivity.this, currentDir, null);

    setupFileList();

    // Keeps the keyboard closed on start although the save-as field is focusable.
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.save_to, menu);

    boolean hasCurrentDir = currentDir != null;
    boolean canWrite = hasCurrentDir && currentDir.canWrite();

    // The save button tracks writability every time the menu is rebuilt, not just in onCreate.
    saveButton.setEnabled(canWrite);

    // Creating folders is offered only where writing is allowed.
    menu.findItem(R.id.new_folder).setVisible(canWrite);

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int iid = item.getItemId();
    // Clears the selected folder; the menu rebuild then disables Save and hides New folder.
    if (iid == R.id.home) {
      currentDir = null;
      fileAdapter.setDirectory(currentDir);
      invalidateOptionsMenu();
    } else if (iid == R.id.new_folder) {
      InputDialogFragment.newInstance(getString(R.string.new_folder),
          getString(R.string.folder_name),
          new DialogResultListener<InputDialogFragment>() {
            @Override
            public void onDialogResult(InputDialogFragment alertDialogFragment) {
              if (alertDialogFragment.isConfirmed() && !alertDialogFragment.getInput().isEmpty()) {
                // The folder is created directly inside currentDir. On success the view moves into
                // it; if mkdir fails (for example, the name already exists), nothing changes and
                // no message is shown.
                File newDir = new File(currentDir, alertDialogFragment.getInput());
                if (newDir.mkdir()) {
                  currentDir = newDir;
                  currentPathView.setText(currentDir.getPath());
                  fileAdapter.setDirectory(currentDir);
                }
              }
            }
          }).show(getFragmentManager(), "IDF");
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String[] permissions, int[] grantResults) {

    // Code 1 matches requestStoragePermission. Only the first result, write access, is checked,
    // and an empty array from a cancelled request also closes the activity.
    switch (requestCode) {
      case 1: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        } else {
          // permission denied
          finish();
        }
        return;
      }
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle bundle) {
    super.onSaveInstanceState(bundle);
    // Nothing is stored for a null folder, so a recreated activity comes back with no folder
    // selected.
    if (currentDir != null) {
      bundle.putString("S01", currentDir.getAbsolutePath());
    }
  }
}
