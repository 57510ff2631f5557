/*
 * Runs as a coroutine body after the create-document activity returns, and reaches the send
 * chooser through the callback. It opens the callback's shared uri for reading and the returned
 * document for writing, copies all the bytes, and ends the chooser with success. Any exception
 * instead shows a message dialog, and when that dialog closes ErrorDialogAction ends the chooser.
 * create and invoke let the coroutine machinery start a fresh copy with the same callback and
 * result.
 */
package unnamed;

import android.app.Activity;
import android.net.Uri;

import androidx.activity.result.ActivityResult;

import java.io.InputStream;
import java.io.OutputStream;

import it.valrevan.common.saveto.ResultCallback;
import it.valrevan.common.saveto.SendToChooserActivity;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.io.ByteStreamsKt;
import kotlin.jvm.functions.Function2;

/**
 * Copies the shared file into the document that the chosen creator returned, then ends the send
 * chooser with RESULT_OK; a failure shows the error, after which the chooser ends.
 */
public final class ChooserCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final ResultCallback<?> callback;
    public final ActivityResult result;

    public ChooserCoroutine(ResultCallback<?> callback, ActivityResult result, Continuation continuation) {
        super(2, continuation);
        this.callback = callback;
        this.result = result;
    }

    @Override
    public final Object invokeSuspend(Object value) {
        // Rethrows if the coroutine was resumed with a failure instead of a value.
        ResultKt.throwOnFailure(value);
        SendToChooserActivity activity = callback.activity;
        try {
            Uri document = result.getData().getData();
            try (InputStream in = activity.getContentResolver().openInputStream(callback.uri);
                 OutputStream out = activity.getContentResolver().openOutputStream(document, "wt")) {
                // Copies 8192 bytes per read until the input ends.
                ByteStreamsKt.copyTo(in, out, 8192);
            }
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
        } catch (Exception e) {
            Dialogs.showMessageDialog(activity, activity.getString(R.string.error), e.toString(), false, false,
                null, new ErrorDialogAction(1, activity));
        }
        return Unit.INSTANCE;
    }

    @Override
    public final Continuation<Unit> create(Object receiver, Continuation<?> continuation) {
        return (Continuation<Unit>) (Continuation) new ChooserCoroutine(callback, result, continuation);
    }

    @Override
    public final Object invoke(Object receiver, Object continuation) {
        return ((ChooserCoroutine) (Object) create(receiver, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }
}
