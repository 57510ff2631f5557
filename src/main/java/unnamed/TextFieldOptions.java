/*
 * Two fixed values read by a text field's check: whether empty text passes, and which rule
 * applies, RULE_NONE or RULE_FILE_NAME. The one-argument constructor picks RULE_NONE.
 */
package unnamed;

/**
 * What a TextInputLayout accepts: empty text or not, and a rule for the text.
 */
public final class TextFieldOptions {
    public static final int RULE_NONE = 0;
    /** A file's name: none of \\ : * ? " < > | or control characters */
    public static final int RULE_FILE_NAME = 1;

    public final boolean emptyAllowed;
    public final int rule;

    public TextFieldOptions(boolean emptyAllowed, int rule) {
        this.emptyAllowed = emptyAllowed;
        this.rule = rule;
    }

    public TextFieldOptions(boolean emptyAllowed) {
        this(emptyAllowed, RULE_NONE);
    }
}
