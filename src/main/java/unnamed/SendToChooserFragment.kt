/*
 * Builds the choice list when the view is created, orders it by the last pick stored for path, and
 * on a pick stores it, keeps it in args for notifyResult and dismisses. path must be set before
 * the view is created, because it is the preference key that is both read and written.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import it.valrevan.common.saveto.SendToChooserActivity

/**
 * Lists where one file can go: the activities that take it by ACTION_SEND and those that create a
 * document for it, the last choice made under the key path first. A single one is taken at once.
 */
class SendToChooserFragment : BaseFragment<SendToChooserFragment>() {

    /**
     * The parts of a pick needed to start it: the intent action, then the component's package and
     * class names.
     */
    class ChooserArgs(@JvmField val action: String, @JvmField val packageName: String, @JvmField val className: String)

    @JvmField
    var args: ChooserArgs? = null
    @JvmField
    var path: String = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_choose, container, false)
        val list = view.findViewById<RecyclerView>(R.id.choices)
        val pm = requireContext().packageManager
        // A LinkedHashSet keeps discovery order: every ACTION_SEND handler first, then every
        // document creator.
        val choices = LinkedHashSet<ChooserFragment.ChooserItem>()
        for (action in listOf(Intent.ACTION_SEND, Intent.ACTION_CREATE_DOCUMENT)) {
            val intent = Intent(action).setType("application/octet-stream")
            // Only the document-creation query carries CATEGORY_OPENABLE, the category such
            // intents are sent with; the ACTION_SEND query has none.
            if (action == Intent.ACTION_CREATE_DOCUMENT) intent.addCategory(Intent.CATEGORY_OPENABLE)
            for (app in pm.queryIntentActivities(intent, 0)) choices.add(
                ChooserFragment.ChooserItem(
                    app.loadIcon(pm), app.loadLabel(pm).toString(), app.activityInfo.packageName,
                    app.activityInfo.name, action, ""
                )
            )
        }
        val last = preferences().getString(path, "")
        val adapter = ChooserFragment.ChooserAdapter()
        // sortedByDescending on a Boolean puts true first and is stable: with [A, B, C] and last
        // equal to B's text, the list becomes [B, A, C].
        adapter.items = choices.sortedByDescending { it.toString() == last }
        list.layoutManager = LinearLayoutManager(requireContext())
        list.adapter = adapter
        // With exactly one handler, the pick is made without a click, before the click listener is
        // even set.
        if (adapter.items.size == 1) choose(adapter.items[0])
        adapter.onItemClickListener = object : ItemAdapter.OnItemClickListener<ChooserFragment.ChooserItem> {
            override fun onItemClick(item: ChooserFragment.ChooserItem, position: Int) = choose(item)
        }
        setNegativeButton(R.string.cancel, null)
        return view
    }

    private fun preferences() =
        requireContext().getSharedPreferences(SendToChooserActivity::class.java.simpleName, Context.MODE_PRIVATE)

    private fun choose(item: ChooserFragment.ChooserItem) {
        // args is filled first, so it already holds the pick when notifyResult runs.
        args = ChooserArgs(item.action, item.packageName, item.activityName)
        // apply writes in the background. The stored text is item.toString(), the same form
        // compared when sorting.
        preferences().edit().putString(path, item.toString()).apply()
        notifyResult()
        dismissInternal(false, false)
    }
}
