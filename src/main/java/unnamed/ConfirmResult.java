/*
 * The single answer of a confirm dialog: true for OK, false for Cancel or dismissal.
 */
package unnamed;

/**
 * What showConfirmDialog hands to its callback.
 */
public final class ConfirmResult {
    private final boolean confirmed;

    public ConfirmResult(boolean confirmed) {
        this.confirmed = confirmed;
    }

    public boolean isConfirmed() {
        return confirmed;
    }
}
