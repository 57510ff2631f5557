/*
 * Activity that lets the user choose where a file goes: an app that receives it, or a document
 * provider that creates a copy. It reads a folder path, a content URI and a suggested name from
 * its intent, shows SendToChooserFragment with the path, and acts on the chosen target in the
 * fragment's callback. Sending starts the chosen activity directly and finishes; creating a
 * document goes through an activity-result launcher handled by ResultCallback. ChooserHelper
 * builds the launching intent, prepares FileProvider URIs in the cache and stores a last path.
 */
package it.valrevan.common.saveto;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.content.FileProvider;

import java.io.File;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import it.valrevan.common.filepicker.R;

import unnamed.Dialogs;
import unnamed.ErrorDialogAction;
import unnamed.SendToChooserFragment;

public final class SendToChooserActivity extends AppCompatActivity {

    /**
     * Shared entry point for callers; it holds no state.
     */
    public static final ChooserHelper HELPER = new ChooserHelper(null);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The caller's "P04" theme is applied first, then the current theme's dialogTheme
        // attribute overrides it when it resolves; any failure keeps whatever was set so far.
        try {
            int theme = getIntent().getIntExtra("P04", 0);
            if (theme != 0) {
                setTheme(theme);
            }

            theme = Dialogs.resolveThemeAttr(this, android.R.attr.dialogTheme);
            if (theme != 0) {
                setTheme(theme);
            }
        }
        catch (Exception ignored) {
        }

        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.hide();
        }

        // A missing path or name becomes an empty string; the URI may stay null.
        String path = getIntent().getStringExtra("P01");

        if (path == null) {
            path = "";
        }

        final Uri uri = getIntent().getParcelableExtra("P02");

        String name = getIntent().getStringExtra("P03");

        if (name == null) {
            name = "";
        }

        // Registered in onCreate, as the Activity Result API requires registration before the
        // activity is started; the callback receives this activity and the URI.
        final ActivityResultLauncher launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ResultCallback<>(this, uri));

        final String documentTitle = name;

        Function1 callback = new Function1() {
            @Override
            public Object invoke(Object result) {
                SendToChooserFragment.ChooserArgs args = ((SendToChooserFragment) result).args;

                // Null args means nothing was chosen, and the activity finishes without setting a
                // result.
                if (args != null) {
                    if (Intrinsics.areEqual(args.action, Intent.ACTION_SEND)) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setClassName(args.packageName, args.className);
                            intent.setType("application/octet-stream");
                            intent.putExtra(Intent.EXTRA_STREAM, uri);
                            // The read grant lets the receiving app open the content URI, which is
                            // typed as generic binary data.
                            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                            // Only this app's own activities get the theme, under "P02", the key
                            // SaveToDeviceStorageActivity reads.
                            if (Intrinsics.areEqual(args.packageName, getPackageName())) {
                                int theme = getIntent().getIntExtra("P04", 0);
                                if (theme != 0) {
                                    intent.putExtra("P02", theme);
                                }
                            }

                            startActivity(intent);
                            // Finishes right after starting the target; a failure to start is
                            // caught and shown in an error dialog.
                            setResult(Activity.RESULT_OK);
                            finish();
                        }
                        catch (Exception e) {
                            Dialogs.showMessageDialog(SendToChooserActivity.this, getString(R.string.error), e.toString(), false, false, null, new ErrorDialogAction(0, SendToChooserActivity.this));
                        }
                    }
                    else {
                        try {
                            // Any action other than send is handled as document creation of any
                            // MIME type, and its outcome reaches ResultCallback through the
                            // launcher.
                            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                            intent.setClassName(args.packageName, args.className);
                            intent.setType("*/*");
                            // The name from "P03" is the suggested document title.
                            intent.putExtra(Intent.EXTRA_TITLE, documentTitle);

                            launcher.launch(intent, null);
                        }
                        catch (Exception e) {
                            Dialogs.showMessageDialog(SendToChooserActivity.this, getString(R.string.error), e.toString(), false, false, null, new ErrorDialogAction(1, SendToChooserActivity.this));
                        }
                    }
                }
                else {
                    finish();
                }

                return Unit.INSTANCE;
            }
        };

        SendToChooserFragment chooser = new SendToChooserFragment();
        chooser.path = path;
        chooser.callback = callback;
        chooser.show(getSupportFragmentManager(), true, null);
    }

    public static final class ChooserHelper {
        public ChooserHelper(DefaultConstructorMarker marker) {
        }

        /**
         * Passes theme 0, so no theme extra is added.
         */
        public final void startChooser(Context context, String path, Uri uri, String name) {
            startChooser(context, path, uri, name, 0);
        }

        // A theme of 0 passes none
        public final void startChooser(Context context, String path, Uri uri, String name, int theme) {
            Intent intent = new Intent(context, SendToChooserActivity.class);

            // An empty path is left out, and the activity reads the missing extra back as an empty
            // string.
            if (path.length() > 0) {
                intent.putExtra("P01", path);
            }

            intent.putExtra("P02", uri);
            intent.putExtra("P03", name);

            if (theme != 0) {
                intent.putExtra("P04", theme);
            }

            context.startActivity(intent);
        }

        /**
         * Empties the "file-provider" cache folder on each call, so earlier shared files there are
         * removed; File.delete skips non-empty subfolders and failures are ignored. The authority
         * is the package name plus ".fileprovider", which must match a FileProvider declared in
         * the manifest. The returned URI names the path inside that folder; this method does not
         * create the file.
         */
        public final Uri getShareUri(Context context, String path) {
            File cachePath = new File(context.getCacheDir(), "file-provider");

            // The result is not checked; an existing folder is simply reused.
            cachePath.mkdir();

            try {
                File[] children = cachePath.listFiles();

                if (children == null) {
                    children = new File[0];
                }

                for (File file: children) {
                    file.delete();
                }
            }
            catch (Exception ignored) {
            }

            String authority = context.getPackageName() + ".fileprovider";
            File packagePath = new File(cachePath, path);

            return FileProvider.getUriForFile(context, authority, packagePath);
        }

        /**
         * Writes key "01" into preferences named after SendToChooserActivity, a file separate from
         * SaveToDeviceStorageActivity's own; apply saves asynchronously.
         */
        public final void saveLastPath(Context context, String path) {
            SharedPreferences prefs = context.getSharedPreferences(SendToChooserActivity.class.getSimpleName(), Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("01", path);
            editor.apply();
        }


    }

}
