/*
 * Keeps the items and one selection that all holders share. onBindViewHolder marks a row activated
 * when its item is in the selection. The holders' click handlers call toggle, which flips
 * membership, repaints that one row and reports the whole set. Subclasses supply the holders and
 * decide through isFile which rows can be selected.
 */
package unnamed

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * A list of items, each bound by a holder. A click goes to onItemClickListener; unless
 * selectionDisabled, a long press on a file starts a selection, which clicks then extend or
 * shrink, and selectionListener hears of each change.
 */
abstract class ItemAdapter<T : Any> : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface OnItemClickListener<T> {
        fun onItemClick(item: T, position: Int)
    }

    @JvmField
    var items: List<T> = emptyList()
    @JvmField
    var onItemClickListener: OnItemClickListener<T>? = null
    @JvmField
    var selectionDisabled = false
    @JvmField
    var recyclerView: RecyclerView? = null
    @JvmField
    var selectionListener: SelectionListener? = null
    /**
     * A LinkedHashSet, so the selection iterates in the order items were picked. Items are matched
     * by equality, so a row that is rebound keeps its mark.
     */
    val selection = LinkedHashSet<T>()

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        @Suppress("UNCHECKED_CAST")
        holder as ItemAdapter<T>.ItemHolder
        holder.item = items[position]
        holder.itemView.isActivated = holder.item in selection
        holder.bind()
    }

    private fun toggle(holder: ItemHolder) {
        // remove returns false when the item was absent, so one call decides the case: with {a},
        // toggling a empties the set and toggling b gives {a, b}.
        if (!selection.remove(holder.item)) selection.add(holder.item)
        holder.itemView.isActivated = holder.item in selection
        selectionListener?.onSelectionChanged(selection)
    }

    open inner class ItemHolder(binding: ViewBinding) : RecyclerView.ViewHolder(binding.root) {
        lateinit var item: T

        init {
            itemView.setOnClickListener {
                // Once anything is selected, a click on a file changes the selection instead of
                // opening it; clicks on other rows still go to onItemClickListener.
                if (selection.isNotEmpty() && isFile()) toggle(this)
                else onItemClickListener?.onItemClick(item, bindingAdapterPosition)
            }
            itemView.setOnLongClickListener {
                val selectable = !selectionDisabled && isFile()
                if (selectable) toggle(this)
                // Returning false when the row is not selectable leaves the long press unconsumed.
                selectable
            }
        }

        open fun bind() {}

        open fun isFile() = false
    }

    open inner class ViewHolder(binding: ViewBinding) : ItemHolder(binding)
}
