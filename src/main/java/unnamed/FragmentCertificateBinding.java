/*
 * Holds, as public final fields, the views of a certificate form: spinners for authAlg, keyLength
 * and certType, text fields from commonName to state, an endDate text and pkiLayout. The
 * constructor only copies its twelve arguments in the order passed. Many share the type EditText
 * or Spinner, so a call with two of them swapped still compiles but binds the wrong view.
 */
package unnamed;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

public final class FragmentCertificateBinding {
    public final LinearLayout root;
    public final Spinner authAlg;
    public final EditText commonName;
    public final EditText country;
    public final TextView endDate;
    public final Spinner keyLength;
    public final EditText locality;
    public final EditText organization;
    public final EditText organizationUnit;
    public final Spinner certType;
    public final LinearLayout pkiLayout;
    public final EditText state;

    public FragmentCertificateBinding(LinearLayout root, Spinner authAlg, EditText commonName, EditText country,
                                      TextView endDate, Spinner keyLength, EditText locality, EditText organization,
                                      EditText organizationUnit, Spinner certType, LinearLayout pkiLayout,
                                      EditText state) {
        this.root = root;
        this.authAlg = authAlg;
        this.commonName = commonName;
        this.country = country;
        this.endDate = endDate;
        this.keyLength = keyLength;
        this.locality = locality;
        this.organization = organization;
        this.organizationUnit = organizationUnit;
        this.certType = certType;
        this.pkiLayout = pkiLayout;
        this.state = state;
    }
}
