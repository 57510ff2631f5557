/*
 * Both values are fixed at construction and are only read through the getters, so one result can
 * be handed around unchanged.
 */
package unnamed;

/**
 * What showInputDialog hands to its callback: whether it was confirmed and the text typed.
 */
public final class InputDialogResult {
    private final boolean confirmed;
    private final String result;

    public InputDialogResult(boolean confirmed, String result) {
        this.confirmed = confirmed;
        this.result = result;
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    public String getResult() {
        return result;
    }
}
