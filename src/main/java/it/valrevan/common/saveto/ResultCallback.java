package it.valrevan.common.saveto;

import android.app.Activity;
import android.net.Uri;

import unnamed.ActivityResult;
import unnamed.ActivityResultCallback;
import unnamed.ChooserCoroutine;
import unnamed.CoroutineBuilders;
import unnamed.LifecycleOwnerKt;

/**
 * Handles the document-creation result. RESULT_OK launches ChooserCoroutine in the activity's
 * lifecycle scope, so the coroutine is cancelled if the activity is destroyed. Any other code
 * closes the activity.
 */
public final class ResultCallback<O> implements ActivityResultCallback {

    public final SendToChooserActivity activity;
    public final Uri uri;

    public ResultCallback(SendToChooserActivity activity, Uri uri) {
        this.activity = activity;
        this.uri = uri;
    }

    @Override
    public void onResult(Object result) {
        ActivityResult typedResult = (ActivityResult) result;

        if (typedResult.mResultCode == Activity.RESULT_OK)
        {
            CoroutineBuilders.launch(LifecycleOwnerKt.getLifecycleScope(activity), null, null, new ChooserCoroutine(this, typedResult, null), 3, null);
        }
        else
        {
            activity.finish();
        }
    }
}
