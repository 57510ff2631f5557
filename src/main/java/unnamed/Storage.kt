/*
 * storageRoots lists the shared external directory before each app-specific volume.
 * getExternalFilesDirs can hold nulls for unavailable volumes, which filterNotNull drops.
 */
package unnamed

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Environment
import androidx.core.content.ContextCompat
import java.io.File

// The device's storage: its shared memory, then each volume of this app's external files
val Context.storageRoots: List<File>
    get() = listOf(Environment.getExternalStorageDirectory()) + getExternalFilesDirs(null).filterNotNull()

// The drawable that a theme attribute names
fun getDrawable(context: Context, attr: Int): Drawable? {
    // The attribute is first resolved to a resource id, then loaded.
    return ContextCompat.getDrawable(context, resolveThemeAttr(context, attr))
}
