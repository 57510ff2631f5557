/*
 * Builds a fragment that lists apps able to open an arbitrary binary file and reports the one the
 * user picks. onCreateView asks the package manager for activities answering ACTION_OPEN_DOCUMENT
 * and then ACTION_GET_CONTENT, and merges them without duplicates. It may then prepend
 * FilePickerActivity and moves the last chosen entry to the top. A pick is stored in selectedItem
 * and saved through OpenDocumentChooserActivity.saveLastPath. notifyResult and dismissInternal
 * then close the fragment; with a single entry this happens at once, without user input.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.valrevan.common.filepicker.FilePickerActivity;
import it.valrevan.common.filepicker.OpenDocumentChooserActivity;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class ChooserFragment extends BaseFragment<ChooserFragment> {
    /**
     * One launchable activity whose identity is its package and activity name only, so the same
     * activity found through both intents counts once.
     */
    public static final class ChooserItem {
        public final Drawable icon;
        public final String label;
        public final String packageName;
        public final String activityName;
        public final String action;
        public final String category;

        public ChooserItem(Drawable icon, String label, String packageName, String activityName, String action, String category) {
            this.icon = icon;
            this.label = label;
            this.packageName = packageName;
            this.activityName = activityName;
            this.action = action;
            this.category = category;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof ChooserItem &&
                Intrinsics.areEqual(packageName, ((ChooserItem) other).packageName) &&
                Intrinsics.areEqual(activityName, ((ChooserItem) other).activityName);
        }

        @Override
        public int hashCode() {
            // Hashes the joined names, which keeps it consistent with equals, since equal items
            // share both names.
            return (packageName + activityName).hashCode();
        }

        @Override
        public String toString() {
            // This package/activity string is the format stored as the last path and compared
            // against it when ordering.
            return packageName + "/" + activityName;
        }
    }

    public static final class ChooserAdapter extends ItemAdapter<ChooserItem> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ItemBinding binding = ItemBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
            return new ChooserViewHolder(binding);
        }

        public final class ChooserViewHolder extends ItemAdapter<ChooserItem>.ItemHolder {
            public final ItemBinding binding;

            public ChooserViewHolder(ItemBinding itemBinding) {
                super(itemBinding);

                this.binding = itemBinding;
            }

            @Override
            public void bind() {
                binding.icon.setImageDrawable(item.icon);
                binding.label.setText(item.label);
            }
        }
    }

    /**
     * Set just before notifyResult, either by a click or by the single-entry shortcut; it stays
     * null until then.
     */
    public ChooserItem selectedItem;

    @Override
    public View onCreateView(LayoutInflater layoutInflater,
                             ViewGroup viewGroup,
                             Bundle savedState) {
        View v = layoutInflater.inflate(R.layout.fragment_choose, viewGroup, false);
        RecyclerView recyclerView = v.findViewById(R.id.choices);
        // findViewById returns null when the layout lacks the choices id, so this fails early with
        // the resource name in the message.
        if (recyclerView == null) {
            throw new NullPointerException("Missing required view with ID: "
                .concat(v.getResources().getResourceName(R.id.choices)));
        }
        final ChooserAdapter adapter = new ChooserAdapter();

        final Context context = requireContext();
        final PackageManager pm = context.getPackageManager();
        // Insertion-ordered set: OPEN_DOCUMENT results come first, and a GET_CONTENT result equal
        // to an earlier one is dropped, so the kept item carries the OPEN_DOCUMENT action.
        final Set<ChooserItem> choosers = new LinkedHashSet<>();
        // Reads the last chosen package/activity string; the empty default matches no item,
        // because every toString contains a slash.
        String lastPath = context.getSharedPreferences(OpenDocumentChooserActivity.class.getSimpleName(), Context.MODE_PRIVATE)
            .getString("01", "");
        if (lastPath == null) {
            lastPath = "";
        }

        {
            Intent openDocIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            openDocIntent.setType("application/octet-stream");
            openDocIntent.addCategory(Intent.CATEGORY_OPENABLE);
            List<ResolveInfo> apps = pm.queryIntentActivities(openDocIntent, 0);
            for (ResolveInfo app : apps) {
                Drawable icon = app.loadIcon(pm);
                String name = app.loadLabel(pm).toString();
                ActivityInfo activityInfo = app.activityInfo;
                String packageName = activityInfo.packageName;
                String activityName = activityInfo.name;
                String action = openDocIntent.getAction();
                String category = Intent.CATEGORY_OPENABLE;
                choosers.add(new ChooserItem(icon, name, packageName, activityName, action, category));
            }
        }

        {
            Intent getContentIntent = new Intent(Intent.ACTION_GET_CONTENT);
            getContentIntent.setType("application/octet-stream");
            getContentIntent.addCategory(Intent.CATEGORY_OPENABLE);
            List<ResolveInfo> apps = pm.queryIntentActivities(getContentIntent, 0);
            for (ResolveInfo app : apps) {
                Drawable icon = app.loadIcon(pm);
                String name = app.loadLabel(pm).toString();
                ActivityInfo activityInfo = app.activityInfo;
                String packageName = activityInfo.packageName;
                String activityName = activityInfo.name;
                String action = getContentIntent.getAction();
                String category = Intent.CATEGORY_OPENABLE;
                choosers.add(new ChooserItem(icon, name, packageName, activityName, action, category));
            }
        }

        final ArrayList<ChooserItem> answers = new ArrayList<>(choosers);
        // The own picker is offered when no external app answered or on versions before Android 10
        // (API 29), and it goes to index 0, ahead of the others.
        if (answers.isEmpty() || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            Intent intent = new Intent(context, FilePickerActivity.class);
            List<ResolveInfo> apps = pm.queryIntentActivities(intent, 0);
            ResolveInfo app = CollectionsKt.firstOrNull(apps);
            if (app != null) {
                Drawable icon = app.loadIcon(pm);
                String name = app.loadLabel(pm).toString();
                ActivityInfo activityInfo = app.activityInfo;
                String packageName = activityInfo.packageName;
                String activityName = activityInfo.name;
                // Empty action and category set this entry apart from the intent-derived ones.
                answers.add(0, new ChooserItem(icon, name, packageName, activityName, "", ""));
            }
        }

        // Moves the entry matching lastPath to the front while the rest keep their order; for
        // example, items [P, A, B] with lastPath equal to B's string give [B, P, A].
        ArrayList<ChooserItem> sortedAnswers = new ArrayList<>();
        for (ChooserItem item : answers) {
            if (item.toString().equals(lastPath)) {
                sortedAnswers.add(0, item);
            } else {
                sortedAnswers.add(item);
            }
        }
        adapter.items = sortedAnswers;
        adapter.notifyDataSetChanged();

        recyclerView.setLayoutManager(new LinearLayoutManager(
            requireContext(),
            RecyclerView.VERTICAL,
            false
        ));
        recyclerView.setAdapter(adapter);

        // With exactly one choice, it is selected, saved and reported at once, and the fragment
        // dismisses itself without waiting for a click.
        if (adapter.getItemCount() == 1) {
            selectedItem = adapter.items.size() > 0 ? adapter.items.get(0) : null;
            OpenDocumentChooserActivity.saveLastPath(requireContext(), String.valueOf(selectedItem));
            notifyResult();
            dismissInternal(false, false);
        }

        // Assigned after the single-entry shortcut; a click records the item, saves its
        // package/activity string and closes the same way.
        adapter.onItemClickListener = new ItemAdapter.OnItemClickListener<ChooserItem>() {
            @Override
            public void onItemClick(ChooserItem item, int position) {
                selectedItem = item;
                OpenDocumentChooserActivity.saveLastPath(requireContext(), String.valueOf(selectedItem));
                notifyResult();
                dismissInternal(false, false);
            }
        };

        setNegativeButton(R.string.cancel, null);

        // The cast requires the root view of fragment_choose to be a LinearLayout, otherwise it
        // throws ClassCastException.
        return (LinearLayout) v;
    }
}
