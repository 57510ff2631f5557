/*
 * Shows the first input rule the text breaks on the layout's error line, and checks again after
 * every edit. setInputOptions stores the options and, the first time an edit text is attached,
 * adds one watcher that calls validate. validate reads the options field each time it runs, so a
 * later call only swaps the rules. hasError reports what validate left, and dialogs use it to
 * refuse input.
 */
package it.valrevan.common.textfield;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import it.valrevan.common.filepicker.R;
import unnamed.TextFieldOptions;

/**
 * A Material TextInputLayout whose text is checked against TextFieldOptions while it is typed.
 */
public class TextInputLayout extends com.google.android.material.textfield.TextInputLayout {
    private TextFieldOptions options;
    /**
     * Set once the watcher is added, so repeated setInputOptions calls never put a second watcher
     * on the same edit text.
     */
    private boolean watching;

    public TextInputLayout(Context context) {
        super(context);
    }

    public TextInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public String getText() {
        EditText edit = getEditText();
        // Empty rather than null when no edit text is attached, so validate and callers can always
        // trim and match the result.
        return edit == null ? "" : edit.getText().toString();
    }

    public void setText(String text) {
        EditText edit = getEditText();
        if (edit != null) edit.setText(text);
    }

    public boolean hasError() {
        return getError() != null;
    }

    /**
     * Checks the text against options from now on (null checks nothing) and enables the field.
     */
    public void setInputOptions(TextFieldOptions options, boolean enabled) {
        this.options = options;
        setEnabled(enabled);
        EditText edit = getEditText();
        if (edit != null && !watching) {
            watching = true;
            edit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    validate();
                }
            });
        }
        // Checks the current text at once, because the watcher fires only on later edits.
        validate();
    }

    private void validate() {
        String text = getText();
        // Rules are tried in order and only the first failure is shown. With emptyAllowed false, "
        // " gets the empty error before the file-name rule runs. The file-name rule needs the
        // whole text free of backslash, colon, *, ?, quote, <, >, | and control characters, so
        // "a:b" fails and "" passes.
        if (options == null) {
            setError(null);
        } else if (!options.emptyAllowed && text.trim().isEmpty()) {
            setError(getContext().getString(R.string.error_empty));
        } else if (options.rule == TextFieldOptions.RULE_FILE_NAME && !text.matches("[^\\\\:*?\"<>|\\p{Cntrl}]*")) {
            setError(getContext().getString(R.string.error_file_name));
        } else {
            setError(null);
        }
    }
}
