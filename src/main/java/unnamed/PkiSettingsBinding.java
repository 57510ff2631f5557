/*
 * Holds the views of a certificate settings form: text fields for the subject parts, confirm and
 * validityDays, spinners for authAlg and keyLength, and two layouts. The constructor copies its
 * twelve arguments in order without checking them. Because eight of them are EditTexts, a call
 * that swaps two of them compiles yet binds the wrong fields, so callers must follow the parameter
 * list exactly.
 */
package unnamed;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

public final class PkiSettingsBinding {
    public final LinearLayout root;
    public final EditText confirm;
    public final EditText country;
    public final Spinner authAlg;
    public final Spinner keyLength;
    public final EditText validityDays;
    public final LinearLayout layout;
    public final EditText locality;
    public final EditText organization;
    public final EditText organizationUnit;
    public final EditText name;
    public final EditText state;

    public PkiSettingsBinding(LinearLayout root, EditText confirm, EditText country, Spinner authAlg,
                              Spinner keyLength, EditText validityDays, LinearLayout layout, EditText locality,
                              EditText organization, EditText organizationUnit, EditText name, EditText state) {
        this.root = root;
        this.confirm = confirm;
        this.country = country;
        this.authAlg = authAlg;
        this.keyLength = keyLength;
        this.validityDays = validityDays;
        this.layout = layout;
        this.locality = locality;
        this.organization = organization;
        this.organizationUnit = organizationUnit;
        this.name = name;
        this.state = state;
    }
}
