/*
 * Lets code reach any binding's root without knowing its class.
 */
package unnamed;

import android.view.View;

/**
 * A layout's root with its views, as the binding classes hold them.
 */
public interface ViewBinding {
    View getRoot();
}
