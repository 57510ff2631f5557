/*
 * Builds a dialog fragment whose AlertDialog wraps the subclass's view and reports back through a
 * callback typed to the subclass. Callers set the title, message, buttons and callback before
 * showing it. onCreateDialog makes the dialog, and onViewCreated applies the title, message and
 * buttons. Button clicks are installed in the show listener, because the dialog's buttons exist
 * only then. close is the shared end path: it calls notifyResult and then dismisses.
 */
package unnamed

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

/**
 * A dialog around the view of its subclass, with a title, a message and up to two buttons. A
 * button without its own listener closes the dialog after notifyResult(); the positive one also
 * sets isConfirmed, the negative one clears it. Cancelling notifies too, with isConfirmed false.
 */
abstract class BaseFragment<T : BaseFragment<T>> : DialogFragment() {
    @JvmField
    var title: String? = null
    @JvmField
    var message: String? = null
    /**
     * Receives the fragment itself, so it can read isConfirmed and any fields the subclass adds.
     */
    @JvmField
    var callback: ((T) -> Unit)? = null
    @JvmField
    var isConfirmed = false

    /**
     * 0 means no button, and a string resource id shows one.
     */
    private var positiveText = 0
    private var positiveListener: View.OnClickListener? = null
    private var negativeText = 0
    private var negativeListener: View.OnClickListener? = null

    fun setPositiveButton(textId: Int, listener: View.OnClickListener?) {
        positiveText = textId
        positiveListener = listener
    }

    fun setNegativeButton(textId: Int, listener: View.OnClickListener?) {
        negativeText = textId
        negativeListener = listener
    }

    @Suppress("UNCHECKED_CAST")
    fun notifyResult() {
        // The unchecked cast holds as long as every subclass names itself as T.
        callback?.invoke(this as T)
    }

    fun dismissInternal(allowStateLoss: Boolean, fromOnDismiss: Boolean) {
        // With fromOnDismiss true nothing is dismissed, and close always passes false.
        if (fromOnDismiss) return
        if (allowStateLoss) dismissAllowingStateLoss() else dismiss()
    }

    fun show(manager: FragmentManager, allowStateLoss: Boolean, tag: String?) {
        val transaction = manager.beginTransaction().add(this, tag)
        // allowStateLoss lets the dialog be added after the activity saved its state, but the
        // dialog is then not restored.
        if (allowStateLoss) transaction.commitAllowingStateLoss() else transaction.commit()
    }

    // The subclass's view, which DialogFragment sets as the dialog's content, goes below the message
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val content = FrameLayout(requireContext())
        val dialog = object : AlertDialog(requireContext()) {
            // DialogFragment passes the subclass's view here. Putting it into content keeps the
            // AlertDialog's own layout for the title, message and buttons.
            override fun setContentView(view: View) {
                content.addView(view)
            }
        }
        dialog.setView(content)
        return dialog
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val dialog = dialog as AlertDialog
        dialog.setTitle(title)
        message?.let { dialog.setMessage(it) }
        // The buttons get null listeners here. The real handling is attached in the show listener,
        // where it can keep the dialog open.
        if (positiveText != 0) dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(positiveText), null as DialogInterface.OnClickListener?)
        if (negativeText != 0) dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(negativeText), null as DialogInterface.OnClickListener?)
        dialog.setOnShowListener {
            // Replacing the button's click listener stops AlertDialog's automatic dismiss, so a
            // custom listener decides whether the dialog closes.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.setOnClickListener {
                isConfirmed = true
                // isConfirmed is set before the listener runs, so a custom listener that later
                // calls notifyResult reports the right button.
                positiveListener?.onClick(it) ?: close()
            }
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE)?.setOnClickListener {
                isConfirmed = false
                negativeListener?.onClick(it) ?: close()
            }
        }
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        // Back or a touch outside counts as a refusal. The dialog is already closing, so only the
        // callback is told.
        isConfirmed = false
        notifyResult()
    }

    private fun close() {
        notifyResult()
        dismissInternal(false, false)
    }
}
