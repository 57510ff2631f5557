/*
 * Receives the outcome of the create-document activity that SendToChooserActivity launches. On
 * RESULT_OK it starts ChooserCoroutine in the activity's lifecycle scope, which cancels it if the
 * activity is destroyed, passing this callback (with its activity and uri) and the result. Any
 * other result code finishes the activity.
 */
package it.valrevan.common.saveto;

import android.app.Activity;
import android.net.Uri;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.lifecycle.LifecycleOwnerKt;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

import unnamed.ChooserCoroutine;

public final class ResultCallback<O> implements ActivityResultCallback {

    public final SendToChooserActivity activity;
    public final Uri uri;

    public ResultCallback(SendToChooserActivity activity, Uri uri) {
        this.activity = activity;
        this.uri = uri;
    }

    @Override
    public void onActivityResult(Object result) {
        ActivityResult typedResult = (ActivityResult) result;

        if (typedResult.getResultCode() == Activity.RESULT_OK)
        {
            BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(activity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new ChooserCoroutine(this, typedResult, null));
        }
        else
        {
            activity.finish();
        }
    }
}
