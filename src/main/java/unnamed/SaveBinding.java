/*
 * Carries the save screen's views to the code that reads them, such as the folder path text, the
 * file list and the file-name field with its edit box. The constructor copies all thirteen
 * arguments in the order given and looks nothing up. Among them are four Buttons and three
 * LinearLayouts, so a call with two of these swapped still compiles.
 */
package unnamed;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;

import it.valrevan.common.textfield.TextInputLayout;

/**
 * The views of the save screen; buttonsLayout, pathLayout, clearButton, createFolderButton and
 * titleView are missing from some layout variants.
 */
public final class SaveBinding {
    public final View root;
    /**
     * This one and the other optional views are null where the layout lacks them, so every use
     * needs a null check first.
     */
    public final LinearLayout buttonsLayout;
    public final Button cancelButton;
    public final TextView pathView;
    public final LinearLayout pathLayout;
    public final Button clearButton;
    public final Button createFolderButton;
    public final RecyclerView recyclerView;
    public final Button saveButton;
    /**
     * This TextInputLayout is the app's own class from it.valrevan.common.textfield, not the
     * Material one whose edit box sits beside it.
     */
    public final TextInputLayout fileNameLayout;
    public final TextInputEditText fileNameEdit;
    public final LinearLayout fileNameRow;
    public final TextView titleView;

    public SaveBinding(View root, LinearLayout buttonsLayout, Button cancelButton, TextView pathView,
                       LinearLayout pathLayout, Button clearButton, Button createFolderButton,
                       RecyclerView recyclerView, Button saveButton, TextInputLayout fileNameLayout,
                       TextInputEditText fileNameEdit, LinearLayout fileNameRow, TextView titleView) {
        this.root = root;
        this.buttonsLayout = buttonsLayout;
        this.cancelButton = cancelButton;
        this.pathView = pathView;
        this.pathLayout = pathLayout;
        this.clearButton = clearButton;
        this.createFolderButton = createFolderButton;
        this.recyclerView = recyclerView;
        this.saveButton = saveButton;
        this.fileNameLayout = fileNameLayout;
        this.fileNameEdit = fileNameEdit;
        this.fileNameRow = fileNameRow;
        this.titleView = titleView;
    }
}
