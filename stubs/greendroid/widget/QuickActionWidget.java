/* Stand-in for GreenDroid's QuickActionWidget (not served by any registry): a popup shown below
 * its anchor. */
package greendroid.widget;

import android.content.Context;
import android.view.View;
import android.widget.PopupWindow;

public class QuickActionWidget extends PopupWindow {
	public QuickActionWidget(Context context) {
		super(context);
	}

	public void show(View anchor, boolean focusable) {
		setFocusable(focusable);
		showAsDropDown(anchor);
	}
}
