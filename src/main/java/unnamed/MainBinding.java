/*
 * Holds the main screen's views: a coordinator root, a floating action button, a second
 * coordinator layout and a grid. The constructor stores them exactly as given.
 */
package unnamed;

import android.widget.GridView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public final class MainBinding {
    public final CoordinatorLayout root;
    public final FloatingActionButton fab;
    public final CoordinatorLayout layout;
    public final GridView grid;

    public MainBinding(CoordinatorLayout root, FloatingActionButton fab, CoordinatorLayout layout, GridView grid) {
        this.root = root;
        this.fab = fab;
        this.layout = layout;
        this.grid = grid;
    }
}
