/*
 * Finishes target, which must be an Activity, when the dialog that holds this action is closed.
 */
package unnamed;

import android.app.Activity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Closes an error dialog of the send chooser: the action that failed (0 send, 1 create a
 * document) ends the activity target.
 */
public final class ErrorDialogAction implements Function0<Unit> {
    public final int action;
    public final Object target;

    public ErrorDialogAction(int action, Object target) {
        this.action = action;
        this.target = target;
    }

    @Override
    public Unit invoke() {
        ((Activity) target).finish();
        return Unit.INSTANCE;
    }
}
