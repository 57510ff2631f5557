/*
 * End icon delegate whose reset removes the layout's end icon click listener, drawable and content
 * description.
 */
package unnamed;

import com.google.android.material.textfield.TextInputLayout;

public class ClearEndIconDelegate extends EndIconDelegate {

	public ClearEndIconDelegate(final TextInputLayout endIconLayout) {
		super(endIconLayout);
	}

	@Override
	public void reset() {
		endIconLayout.setEndIconOnClickListener(null);
		endIconLayout.setEndIconDrawable(null);
		endIconLayout.setEndIconContentDescription(null);
	}
}
