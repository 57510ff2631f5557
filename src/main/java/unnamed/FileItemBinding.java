/*
 * Holds one file row's icon, name and details views. bind looks them up once by id, so an adapter
 * can reuse them each time the row is bound.
 */
package unnamed;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public final class FileItemBinding implements ViewBinding {
    public final View root;
    public final ImageView icon;
    public final TextView name;
    public final TextView details;

    public FileItemBinding(View root, ImageView icon, TextView name, TextView details) {
        this.root = root;
        this.icon = icon;
        this.name = name;
        this.details = details;
    }

    public static FileItemBinding bind(View root) {
        return new FileItemBinding(root, root.findViewById(R.id.icon), root.findViewById(R.id.name),
            root.findViewById(R.id.details));
    }

    @Override
    public View getRoot() {
        return root;
    }
}
