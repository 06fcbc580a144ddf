/*
 * Confirm-button handler for MainActivity's dialog: when clicked, it runs the action for the
 * stored view's id through MainActivity.performAction.
 */
package app.root;

import android.content.DialogInterface;
import android.view.View;

import qyma.AdvancePower.activity.MainActivity;

public final class RebootConfirmListener implements DialogInterface.OnClickListener {

	final MainActivity activity;
	final View view;

	public RebootConfirmListener(MainActivity activity, View view) {
		this.activity = activity;
		this.view = view;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		MainActivity.performAction(activity, view.getId());
	}
}
