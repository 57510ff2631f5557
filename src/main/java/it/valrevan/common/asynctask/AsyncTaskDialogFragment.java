/*
 * Dialog fragment that stays up while a supplier runs on an AsyncTask, keeps its return value in
 * result, and dismisses itself when the task completes. The task is built in onCreate and executed
 * from the first onStart. If it completes after the state was saved, dismissPending defers the
 * dismissal to the next onStart. That start dismisses at once when the activity is resumed;
 * otherwise it registers this fragment as a lifecycle observer so onActivityResumed dismisses on
 * ON_RESUME. Keys never close the dialog: back only cancels the task, and onDestroy cancels it
 * too.
 */
package it.valrevan.common.asynctask;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.activity.ComponentActivity;

import unnamed.CancelNotifier;
import unnamed.DialogFragment;
import unnamed.Lifecycle;
import unnamed.LifecycleObserver;
import unnamed.LifecycleRegistry;
import unnamed.OnLifecycleEvent;
import unnamed.Supplier;

public final class AsyncTaskDialogFragment extends DialogFragment implements LifecycleObserver {

    public static final int NO_RESULT_CODE = 0;

    /**
     * Cleared on the first start so the task executes once; an AsyncTask instance can only be
     * executed once and a second execute throws, so later starts must not call it again.
     */
    public boolean executeOnStart = true;

    public AsyncTask<?, ?, ?> task;

    /**
     * Runs on the background thread and its return value lands in result; the default supplier
     * returns Unit.
     */
    public Supplier<?> work = EmptyResultSupplier.INSTANCE;

    /**
     * Written from the background thread by doInBackground; stays null until work returns.
     */
    public Object result = null;

    /**
     * Set when the task completes after the state was saved; only the next onStart acts on it.
     */
    public boolean dismissPending;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // The key listener is only attached when the fragment is shown as a dialog.
        if (mShowsDialog) {
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (task != null) {
                            task.cancel(true);
                        }
                    }

                    // Returning true consumes every key, back included, so keys never dismiss the
                    // dialog; back only asks the task to stop.
                    return true;
                }
            });
        }

        return dialog;
    }

    @SuppressWarnings("unused")
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    private void onActivityResumed() {
        dismissSafely();
    }

    /**
     * Called from onStart or from ON_RESUME. Detaching from the registry first stops a later
     * resume event from calling it again, and clearing dismissPending stops a later start from
     * repeating it.
     */
    public final void dismissSafely() {
        ComponentActivity activity = getActivity();

        if (activity != null) {
            LifecycleRegistry registry = activity.mLifecycleRegistry;

            if (registry != null) {
                // Stop observing the activity lifecycle
                registry.enforceMainThreadIfNeeded("removeObserver");
                registry.mObserverMap.remove(this);
            }
        }

        dismissPending = false;
        dismissInternal(false, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        task = new AsyncTask<Void, Void, Void>() {

            @Override
            public void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            public Void doInBackground(Void... params) {
                // The finally block runs even when work throws, so a cancelled task still posts
                // CancelNotifier to the UI thread, as long as the fragment is still attached to an
                // activity.
                try {
                    result = work.invoke();
                } finally {
                    if (isCancelled()) {
                        Activity activity = getActivity();

                        if (activity != null) {
                            activity.runOnUiThread(new CancelNotifier(this));
                        }
                    }
                }

                return null;
            }

            @Override
            public void onPostExecute(Void result) {
                super.onPostExecute(result);

                // After the state is saved, the next start dismisses instead
                if (isStateSaved()) {
                    dismissPending = true;
                } else {
                    dismissInternal(false, false);
                }
            }

        };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The task holds this fragment; it stops with it
        if (task != null) {
            task.cancel(true);
        }
    }

    @Override
    public void onStart() {
        // The base class start shows the dialog
        super.onStart();

        if (executeOnStart) {
            executeOnStart = false;

            // The local copy is read once; execute runs onPreExecute on this thread and
            // doInBackground on the AsyncTask executor.
            AsyncTask<?, ?, ?> task = this.task;

            if (task != null) {
                ((AsyncTask<Void, ?, ?>) task).execute(new Void[0]);
            }
        }
        else if (dismissPending) {
            ComponentActivity activity = getActivity();
            LifecycleRegistry registry;
            Lifecycle.State state;

            if (activity != null && (registry = activity.mLifecycleRegistry) != null) {
                state = registry.mState;
            } else {
                state = null;
            }

            // Dismissing needs a resumed activity; when it is not resumed or has no registry, the
            // fragment observes the lifecycle and waits for ON_RESUME.
            if (state == Lifecycle.State.RESUMED) {
                dismissSafely();
            } else {
                ComponentActivity currentActivity = getActivity();

                if (currentActivity != null) {
                    LifecycleRegistry currentRegistry = currentActivity.mLifecycleRegistry;

                    if (currentRegistry != null) {
                        currentRegistry.addObserver(this);
                    }
                }
            }
        }
    }

}
