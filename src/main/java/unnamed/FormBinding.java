/*
 * Holds, as public final fields, the views of one form: a root layout, a format spinner, a check
 * box, two password fields inside a password section, and a hint text. The constructor only stores
 * what it is given and looks nothing up, so the caller must already have found every view.
 */
package unnamed;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

public final class FormBinding {
    public final LinearLayout root;
    public final EditText confirmPasswordInput;
    public final CheckBox keyProtectionCheckBox;
    public final Spinner formatSpinner;
    public final EditText passwordInput;
    public final LinearLayout passwordSection;
    public final TextView privateKeyHint;

    public FormBinding(LinearLayout root, EditText confirmPasswordInput, CheckBox keyProtectionCheckBox,
                       Spinner formatSpinner, EditText passwordInput, LinearLayout passwordSection,
                       TextView privateKeyHint) {
        this.root = root;
        this.confirmPasswordInput = confirmPasswordInput;
        this.keyProtectionCheckBox = keyProtectionCheckBox;
        this.formatSpinner = formatSpinner;
        this.passwordInput = passwordInput;
        this.passwordSection = passwordSection;
        this.privateKeyHint = privateKeyHint;
    }
}
