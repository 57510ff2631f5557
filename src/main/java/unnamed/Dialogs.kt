/*
 * Builds the app's standard dialogs on AlertDialog and reports choices through plain callbacks;
 * JvmName makes Java callers reach them as Dialogs. The message and confirm dialogs set selectable
 * text after show, because the message view exists only then. The input dialog pairs a validating
 * TextInputLayout with its own OK handling, so a field showing an error keeps the dialog open. Two
 * small helpers resolve a theme attribute and test the screen size class.
 */
@file:JvmName("Dialogs")

package unnamed

import android.content.Context
import android.content.DialogInterface
import android.content.res.Configuration
import android.text.InputType
import android.util.TypedValue
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.textfield.TextInputEditText
import it.valrevan.common.textfield.TextInputLayout

// The dialog helpers of the app and of the file library

/**
 * A message with an OK button; callback runs when it is closed.
 */
fun showMessageDialog(
    context: Context,
    title: String?,
    message: String?,
    cancelable: Boolean,
    selectable: Boolean,
    positiveText: String?,
    callback: (() -> Unit)?
) {
    // The dismiss listener fires for OK, back and a touch outside alike, so callback cannot tell
    // them apart.
    val dialog = AlertDialog.Builder(context)
        .setTitle(title)
        .setMessage(message)
        .setCancelable(cancelable)
        .setPositiveButton(positiveText ?: context.getString(android.R.string.ok), null)
        .setOnDismissListener { callback?.invoke() }
        .show()
    // findViewById works only after show, once the dialog's layout exists; a null view leaves
    // nothing to change.
    dialog.findViewById<TextView>(android.R.id.message)?.setTextIsSelectable(selectable)
}

/**
 * A question with OK and Cancel; callback tells which was chosen (cancelling counts as Cancel).
 */
fun showConfirmDialog(
    context: Context,
    title: String?,
    message: String?,
    cancelable: Boolean,
    selectable: Boolean,
    positiveText: String?,
    callback: (ConfirmResult) -> Unit
) {
    // Cancel calls back with false through its button. Back or a touch outside reaches the cancel
    // listener instead, so each way of closing calls back exactly once.
    val dialog = AlertDialog.Builder(context)
        .setTitle(title)
        .setMessage(message)
        .setCancelable(cancelable)
        .setPositiveButton(positiveText ?: context.getString(android.R.string.ok)) { _, _ -> callback(ConfirmResult(true)) }
        .setNegativeButton(android.R.string.cancel) { _, _ -> callback(ConfirmResult(false)) }
        .setOnCancelListener { callback(ConfirmResult(false)) }
        .show()
    dialog.findViewById<TextView>(android.R.id.message)?.setTextIsSelectable(selectable)
}

/**
 * A text field with OK and a negative button labelled negativeText (Cancel when empty); OK is
 * refused while the field shows an error of options.
 */
fun showInputDialog(
    context: Context,
    title: String?,
    negativeText: String?,
    text: String?,
    cancelable: Boolean,
    password: Boolean,
    multiLine: Boolean,
    options: TextFieldOptions? = null,
    callback: (InputDialogResult) -> Unit
) {
    val layout = TextInputLayout(context)
    val edit = TextInputEditText(layout.context)
    // password wins when both flags are set, and with neither the field is plain single-line text.
    edit.inputType = InputType.TYPE_CLASS_TEXT or when {
        password -> InputType.TYPE_TEXT_VARIATION_PASSWORD
        multiLine -> InputType.TYPE_TEXT_FLAG_MULTI_LINE
        else -> 0
    }
    // The edit text is added before setInputOptions, so the layout has a field to watch and read.
    layout.addView(edit)
    layout.text = text ?: ""
    layout.setInputOptions(options, true)
    val dialog = AlertDialog.Builder(context)
        .setTitle(title)
        .setView(layout)
        .setCancelable(cancelable)
        .setPositiveButton(android.R.string.ok, null)
        .setNegativeButton(if (negativeText.isNullOrEmpty()) context.getString(android.R.string.cancel) else negativeText) { _, _ ->
            callback(InputDialogResult(false, layout.text))
        }
        .setOnCancelListener { callback(InputDialogResult(false, layout.text)) }
        .show()
    // Replacing the listener after show stops the automatic dismiss, so OK does nothing while an
    // error shows. Otherwise it dismisses first and then reports true with the text.
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
        if (!layout.hasError()) {
            dialog.dismiss()
            callback(InputDialogResult(true, layout.text))
        }
    }
}

// The resource that a theme attribute points at, or 0
fun resolveThemeAttr(context: Context, attr: Int): Int {
    val value = TypedValue()
    // Passing true follows references to the final resource, and an attribute the theme lacks
    // gives 0.
    return if (context.theme.resolveAttribute(attr, value, true)) value.resourceId else 0
}

/**
 * True on large screens, where the library's screens show as dialogs without an action bar and
 * use their own buttons instead of the menu.
 */
fun useCompactLayout(context: Context): Boolean {
    // isLayoutSizeAtLeast is also true for xlarge screens.
    return context.resources.configuration.isLayoutSizeAtLeast(Configuration.SCREENLAYOUT_SIZE_LARGE)
}
