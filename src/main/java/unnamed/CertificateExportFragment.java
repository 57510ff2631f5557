/*
 * Dialog form for exporting a certificate: the user picks p12, pem or der, chooses key protection
 * and enters a password. onCreateView inflates the layout and binds the required views. It links
 * the format spinner and checkbox so they show or hide the password section. OK validates the
 * input and stores it in fields before notifying the result and dismissing.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

public final class CertificateExportFragment extends BaseFragment<CertificateExportFragment> {

	public FormBinding binding;
	public boolean keyProtected;
	public String certificateFormat = "";
	public String password = "";

	@Override
	public View onCreateView(
			LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState
	) {
		final View view = inflater.inflate(R.layout.form, container, false);
		// id holds the last view looked up, so when a lookup returns null the exception below
		// names that view.
		int id;
		id = R.id.confirm_password;
		EditText confirmPasswordInput = view.findViewById(id);
		if (confirmPasswordInput != null) {
			id = R.id.key_protection;
			CheckBox keyProtectionInput = view.findViewById(id);
			if (keyProtectionInput != null) {
				id = R.id.format;
				Spinner formatSelector = view.findViewById(id);
				if (formatSelector != null) {
					id = R.id.p12_password;
					EditText p12PasswordInput = view.findViewById(id);
					if (p12PasswordInput != null) {
						id = R.id.password_section;
						LinearLayout passwordSection = view.findViewById(id);
						if (passwordSection != null) {
							id = R.id.privatekey_hint;
							TextView keyHintText = view.findViewById(id);
							if (keyHintText != null) {
								binding = new FormBinding(
										(LinearLayout) view,
										confirmPasswordInput,
										keyProtectionInput,
										formatSelector,
										p12PasswordInput,
										passwordSection,
										keyHintText
								);

								// Format handling
								message = getString(R.string.export_info_1);
								binding.formatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
									@Override
									public void onItemSelected(AdapterView<?> view, View v, int pos, long id) {
										// Position 0 (p12) checks and locks key protection and
										// shows the password section; other formats unlock and
										// uncheck it, and the checkbox listener then hides the
										// section.
										if (pos == 0) {
											binding.keyProtectionCheckBox.setEnabled(false);
											binding.keyProtectionCheckBox.setChecked(true);
											binding.passwordSection.setVisibility(View.VISIBLE);
											binding.privateKeyHint.setVisibility(View.GONE);
										} else {
											binding.keyProtectionCheckBox.setEnabled(true);
											binding.keyProtectionCheckBox.setChecked(false);
										}
									}

									@Override
									public void onNothingSelected(AdapterView<?> view) {
									}
								});

								binding.keyProtectionCheckBox.setOnCheckedChangeListener((CompoundButton button, boolean isChecked) -> {
									if (isChecked) {
										// With protection on, position 2 (der) shows the
										// private-key hint instead of the password fields; other
										// formats show the password section.
										if (binding.formatSpinner.getSelectedItemPosition() == 2) {
											binding.passwordSection.setVisibility(View.GONE);
											binding.privateKeyHint.setVisibility(View.VISIBLE);
										} else {
											binding.passwordSection.setVisibility(View.VISIBLE);
											binding.privateKeyHint.setVisibility(View.GONE);
										}
									} else {
										binding.passwordSection.setVisibility(View.GONE);
										binding.privateKeyHint.setVisibility(View.GONE);
									}
								});

								setPositiveButton(R.string.ok, button -> {
									int pos = binding.formatSpinner.getSelectedItemPosition();
									// Maps 0 to p12, 1 to pem and any other position to der, the
									// same order the listeners above assume.
									switch (pos) {
										case 0:
											certificateFormat = "p12";
											break;
										case 1:
											certificateFormat = "pem";
											break;
										default:
											certificateFormat = "der";
									}

									// Passwords are checked only when the section is visible: p12
									// needs a non-empty password, and the two entries must match.
									// A failed check sets an error and returns, leaving the dialog
									// open.
									if (binding.passwordSection.getVisibility() == View.VISIBLE) {
										if (certificateFormat.equals("p12") && binding.passwordInput.getText().toString().length() == 0) {
											binding.passwordInput.setError(getString(R.string.password_required));
											return;
										}

										if (!binding.confirmPasswordInput.getText().toString().equals(binding.passwordInput.getText().toString())) {
											binding.confirmPasswordInput.setError(getString(R.string.password_not_matching));
											return;
										}
									}

									// The choices go into fields before notifyResult, so the
									// receiver can read them.
									password = binding.passwordInput.getText().toString();
									keyProtected = binding.keyProtectionCheckBox.isChecked();

									notifyResult();
									dismissInternal(false, false);
								});
								setNegativeButton(R.string.cancel, null);

								return binding.root;
							}
						}
					}
				}
			}
		}
		// Reached only when a required view is missing; id is the ID whose lookup failed.
		String name = view.getResources().getResourceName(id);
		throw new NullPointerException("Missing required view with ID: ".concat(name));
	}
}
