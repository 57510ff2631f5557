/*
 * Holds the file picker screen's views, found once so the picker and its listeners can reach them
 * as fields. FileClickListener writes pathText when a folder opens and nameInput when a file is
 * tapped in save mode. The picker reads the typed name from nameInput before it confirms a save.
 */
package unnamed;

import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;

import it.valrevan.common.textfield.TextInputLayout;

/**
 * The views of file_picker; the nullable ones are missing from some layout variants.
 */
public final class FilePickerViews {
    public final LinearLayout root;
    public final Button confirmButton;
    public final TextView pathText;
    /**
     * A validating TextInputLayout, so the typed name can be checked against TextFieldOptions,
     * such as the file-name rule.
     */
    public final TextInputLayout nameInput;
    public final TextInputEditText nameInputEdit;
    public final Button clearButton;
    public final Button createFolderButton;
    public final Button selectButton;
    public final RecyclerView recyclerView;
    public final LinearLayout saveBar;
    public final TextView titleText;

    public FilePickerViews(LinearLayout root, Button confirmButton, TextView pathText, TextInputLayout nameInput,
                           TextInputEditText nameInputEdit, Button clearButton, Button createFolderButton,
                           Button selectButton, RecyclerView recyclerView, LinearLayout saveBar, TextView titleText) {
        this.root = root;
        this.confirmButton = confirmButton;
        this.pathText = pathText;
        this.nameInput = nameInput;
        this.nameInputEdit = nameInputEdit;
        this.clearButton = clearButton;
        this.createFolderButton = createFolderButton;
        this.selectButton = selectButton;
        this.recyclerView = recyclerView;
        this.saveBar = saveBar;
        this.titleText = titleText;
    }
}
