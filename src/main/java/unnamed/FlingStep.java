/*
 * Holds the behavior, coordinator, app bar, child view and offset captured at creation. Each fling
 * step replays one call to the behavior's L with them and reports true.
 */
package unnamed;

import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

public class FlingStep implements ViewCallback {

  public final AppBarLayout.BaseBehavior behavior;
  public final CoordinatorLayout parent;
  public final AppBarLayout appBarLayout;
  public final View child;
  public final int flingOffset;

  public FlingStep(
      AppBarLayout.BaseBehavior behavior,
      CoordinatorLayout parent,
      AppBarLayout appBarLayout,
      View child,
      int flingOffset) {
    this.behavior = behavior;
    this.parent = parent;
    this.appBarLayout = appBarLayout;
    this.child = child;
    this.flingOffset = flingOffset;
  }

  @Override
  public boolean onFlingStep(View view, ViewCallback.Arguments consumed) {
    // The two-element array is allocated anew on each step, so no values carry over between calls.
    behavior.L(parent, appBarLayout, child, flingOffset, new int[] {0, 0});
    return true;
  }
}
