/*
 * Binds one list row. inflate loads R.layout.item and finds its icon and label by id. getRoot lets
 * ItemAdapter's holders take the row through ViewBinding.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public final class ItemBinding implements ViewBinding {
    public final View root;
    public final ImageView icon;
    public final TextView label;

    public ItemBinding(View root, ImageView icon, TextView label) {
        this.root = root;
        this.icon = icon;
        this.label = label;
    }

    /**
     * A RecyclerView adapter passes false for attachToParent, because the list attaches rows
     * itself.
     */
    public static ItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.item, parent, attachToParent);
        return new ItemBinding(root, root.findViewById(R.id.icon), root.findViewById(R.id.label));
    }

    @Override
    public View getRoot() {
        return root;
    }
}
