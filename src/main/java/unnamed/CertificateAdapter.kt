/*
 * Shows certificate rows from a database cursor in a list, one icon and one name per row. newView
 * inflates list_item once for each new view and keeps its ImageView and TextView in a ViewHolder
 * stored as the view's tag. bindView then reuses that holder for whatever row it is handed. With
 * flags 0 the adapter neither requeries nor observes the cursor, so new data appears only when the
 * caller swaps in another cursor.
 */
package unnamed

import android.content.Context
import android.database.Cursor
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.cursoradapter.widget.CursorAdapter
import it.valrevan.easypki.R

class CertificateAdapter(
    context: Context,
    cursor: Cursor?
) : CursorAdapter(
    context, cursor, 0
) {
    
    /**
     * Child views of one row, kept so that bindView avoids findViewById on every bind.
     */
    class ViewHolder {
        
        lateinit var icon: ImageView
        
        lateinit var name: TextView
    }
    
    /**
     * Fills in the view in the specified position with text from the specified Cursor.
     * @param view Existing view, returned earlier by newView().
     * @param cursor The cursor from which to get the data. The cursor is already moved to the correct position.
     */
    override fun bindView(view: View, context: Context, cursor: Cursor) {
        
        val holder = view.tag as ViewHolder
        // The is_ca column may be absent from the cursor. Index -1 picks the generic icon, a value
        // of 1 picks the CA icon, and any other value picks the plain certificate icon.
        val index = cursor.getColumnIndex("is_ca")
        val iconId = when {
            index == -1 -> R.drawable.ic_certificate
            cursor.getInt(index) == 1 -> R.drawable.ic_ca
            else -> R.drawable.ic_cer
        }
        
        holder.icon.setImageResource(iconId)
        val name = cursor.getString(cursor.getColumnIndex("cn"))
        holder.name.text = name
    }
    
    /**
     * Makes a new view to hold the data pointed to by cursor. Implementation is
     * not required to bind the data into the returned view. You should not attempt to bind the data;
     * this will be done later when [.bindView] is called.
     *
     * @param context Interface to application's global information
     * @return inflated cursor row view
     */
    override fun newView(
        context: Context, cursor: Cursor, parent: ViewGroup
    ): View {
        
        val view = LayoutInflater.from(context).inflate(
            R.layout.list_item, parent, false
        )
        
        val holder = ViewHolder()
        holder.icon = view.findViewById<ImageView>(R.id.icon)
        holder.name = view.findViewById<TextView>(R.id.label)
        
        view.tag = holder
        return view
    }
}
