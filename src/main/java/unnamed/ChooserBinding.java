/*
 * Binds the chooser layout's root and its progress bar, which is looked up once by id when the
 * binding is built.
 */
package unnamed;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public final class ChooserBinding implements ViewBinding {
    public final FrameLayout root;
    public final ProgressBar progress;

    public ChooserBinding(FrameLayout root) {
        this.root = root;
        this.progress = root.findViewById(R.id.progress);
    }

    @Override
    public View getRoot() {
        return root;
    }
}
