/*
 * Click listener shared by the buttons of SaveToDeviceStorageActivity, where the action code picks
 * the call on target: 0 finishes the activity, 1 clears the chosen folder, and 2 opens the
 * create-folder dialog. Every case casts target to that activity, so it must be one.
 */
package it.valrevan.common.saveto;

import android.view.View;

public final class ButtonClickListener implements View.OnClickListener {

    public final int action;
    public final Object target;

    public ButtonClickListener(int action, Object target) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (action)
        {
            case 0:
                ((SaveToDeviceStorageActivity) target).finish();
                break;
            case 1:
                ((SaveToDeviceStorageActivity) target).clearTargetDir();
                break;
            case 2:
                ((SaveToDeviceStorageActivity) target).showCreateFolderDialog();
                break;
            default:
                throw null;
        }
    }

}
