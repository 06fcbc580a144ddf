/*
 * Shows a panel of buttons that run root shell commands to reboot, power off, restart system
 * components or enter special boot modes, plus a button that opens settings. onCreate attaches
 * onClick to every button, and onResume hides each button whose visibility preference is false.
 * onClick either runs the action at once or, when confirmation is on, shows a dialog whose confirm
 * button goes through RebootConfirmListener and performAction back to executeAction. Each action
 * tries one or more commands and shows a failure toast only when every attempt returns a nonzero
 * exit code.
 */
package qyma.AdvancePower.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Toast;

import qyma.AdvancePower.R;
import app.root.RebootConfirmListener;
import app.root.RootShell;

public class MainActivity extends Activity implements View.OnClickListener {
	/**
	 * The first twelve entries pair by index with preferenceKeys; R.id.set has no key, so it is
	 * never hidden.
	 */
	private int[] buttonIds = new int[] { R.id.reboot, R.id.rebootfast,
			R.id.poweroff, R.id.poweroffnow, R.id.reboot_recovery_fast,
			R.id.reboot_recovery_normal, R.id.reboot_bootloader_fast,
			R.id.reboot_bootloader_normal, R.id.reboot_systemui,
			R.id.reboot_zygote, R.id.reboot_safemode, R.id.reboot_download,
			R.id.set };
	/**
	 * Key i controls the visibility of buttonIds[i], so reordering either array changes which
	 * button each setting hides.
	 */
	private String[] preferenceKeys = new String[] {
			"preference_show_reboot_fast", "preference_show_reboot_normal",
			"preference_show_poweroff_fast", "preference_show_poweroff_normal",
			"preference_show_reboot_recovery_fast",
			"preference_show_reboot_recovery_normal",
			"preference_show_reboot_bootloader_fast",
			"preference_show_reboot_bootloader_normal",
			"preference_show_reboot_systemui",
			"preference_show_reboot_zygote",
			"preference_show_reboot_safemode",
			"preference_show_reboot_downloadmode" };

	/**
	 * Static bridge that lets RebootConfirmListener, in another package, reach the private
	 * executeAction after the user confirms.
	 */
	public static void performAction(MainActivity activity, int id) {
		activity.executeAction(id);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Stretches the window to full width while its height follows the content.
		getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		for (int id : buttonIds) {
			findViewById(id).setOnClickListener(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		SharedPreferences appPreferences = PreferenceManager
				.getDefaultSharedPreferences(MainActivity.this);
		// The bound 11 covers exactly the twelve keys, and an unset key defaults to true, so
		// buttons stay visible until turned off. This runs on every resume, so changes made in
		// SettingsActivity apply on return.
		for (int i = 0; i <= 11; i++) {
			findViewById(buttonIds[i])
					.setVisibility(appPreferences.getBoolean(preferenceKeys[i],
							true) ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(0);
		finish();
	}

	@Override
	public void onClick(View view) {
		// Confirmation is on when the preference was never saved, and the settings button always
		// skips it.
		if (PreferenceManager.getDefaultSharedPreferences(MainActivity.this)
				.getBoolean("preference_confirm_dialog", true)
				&& view.getId() != R.id.set) {
			// The negative button has no listener, so cancelling only dismisses the dialog and
			// runs nothing.
			new AlertDialog.Builder(MainActivity.this)
					.setTitle("温馨提示")
					.setMessage("确定执行此操作吗？")
					.setPositiveButton("确定",
							new RebootConfirmListener(MainActivity.this, view))
					.setNegativeButton("取消", null).create().show();
		} else {
			executeAction(view.getId());
		}
	}

	private final void executeAction(int id) {
		switch (id) {
		// An id not listed below does nothing.
		default:
			break;
		case R.id.set:
			startActivity(new Intent(MainActivity.this, SettingsActivity.class));
			break;
		case R.id.reboot:
			// The && chain short-circuits, so each later command runs only if every earlier one
			// returned nonzero. If "reboot" returns 0, nothing else runs; the toast appears only
			// when all four fail.
			if (RootShell.exec(new String[] { "reboot" }, true, false).exitCode != 0
					&& RootShell.exec(
							new String[] { "am start -a android.intent.action.REBOOT" },
							true, false).exitCode != 0
					&& RootShell.exec(new String[] { "reboot system" }, true,
							false).exitCode != 0
					&& RootShell.exec(new String[] { "reboot now" }, true,
							false).exitCode != 0) {
				// Centered long toast telling the user to check root access; every failed action
				// below shows the same message.
				Toast toast = Toast.makeText(MainActivity.this, "执行失败，请检查root权限",
						Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
			break;
		case R.id.rebootfast:
			if (RootShell.exec(new String[] { "svc power reboot" }, true, false).exitCode != 0) {
				Toast toast = Toast.makeText(MainActivity.this, "执行失败，请检查root权限",
						Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
			break;
		case R.id.poweroff:
			// The shutdown intent is tried only if "reboot -p" returns nonzero.
			if (RootShell.exec(new String[] { "reboot -p" }, true, false).exitCode != 0
					&& RootShell.exec(
							new String[] { "am start -a android.intent.action.ACTION_REQUEST_SHUTDOWN" },
							true, false).exitCode != 0) {
				Toast toast = Toast.makeText(MainActivity.this, "执行失败，请检查root权限",
						Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
			break;
		case R.id.poweroffnow:
			if (RootShell.exec(new String[] { "svc power shutdown" }, true, false).exitCode != 0) {
				Toast toast = Toast.makeText(MainActivity.this, "执行失败，请检查root权限",
						Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
			break;
		case R.id.reboot_recovery_fast:
			if (RootShell.exec(new String[] { "reboot recovery" }, true, false).exitCode != 0) {
				Toast toast = Toast.makeText(MainActivity.this, "执行失败，请检查root权限",
						Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
			break;
		case R.id.reboot_recovery_normal:
			if (RootShell.exec(new String[] { "svc power reboot recovery" },
					true, false).exitCode != 0) {
				Toast toast = Toast.makeText(MainActivity.this, "执行失败，请检查root权限",
						Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
			break;
		case R.id.reboot_bootloader_fast:
			if (RootShell.exec(new String[] { "reboot bootloader" }, true,
					false).exitCode != 0) {
				Toast toast = Toast.makeText(MainActivity.this, "执行失败，请检查root权限",
						Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
			break;
		case R.id.reboot_bootloader_normal:
			if (RootShell.exec(new String[] { "svc power reboot bootloader" },
					true, false).exitCode != 0) {
				Toast toast = Toast.makeText(MainActivity.this, "执行失败，请检查root权限",
						Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
			break;
		case R.id.reboot_systemui:
			// Tries the busybox pkill first and plain pkill only if that fails.
			if (RootShell.exec(new String[] { "busybox pkill com.android.systemui" }, true, false).exitCode != 0
					&& RootShell.exec(
							new String[] { "pkill -f com.android.systemui" },
							true, false).exitCode != 0) {
				Toast toast = Toast.makeText(MainActivity.this, "执行失败，请检查root权限",
						Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				// On this failure path the toast is shown and then the app's own process is ended;
				// the success path below ends it too.
				android.os.Process.killProcess(android.os.Process.myPid());
				System.exit(0);
				finish();
			} else {
				android.os.Process.killProcess(android.os.Process.myPid());
				System.exit(0);
				finish();
			}
			break;
		case R.id.reboot_zygote:
			// Restarts zygote through a property and falls back to killing system_server only when
			// setprop returns nonzero.
			if (RootShell.exec(new String[] { "setprop ctl.restart zygote" },
					true, false).exitCode != 0
					&& RootShell.exec(
							new String[] { "busybox killall system_server" },
							true, false).exitCode != 0) {
				Toast toast = Toast.makeText(MainActivity.this, "执行失败，请检查root权限",
						Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
			break;
		case R.id.reboot_safemode:
			// One string holds two commands separated by a newline, and only the single exit code
			// returned for it is checked.
			if (RootShell
					.exec(new String[] { "setprop persist.sys.safemode 1 \n svc power reboot" },
							true, false).exitCode != 0) {
				Toast toast = Toast.makeText(MainActivity.this, "执行失败，请检查root权限",
						Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
			break;
		case R.id.reboot_download:
			if (RootShell.exec(new String[] { "reboot download" }, true, false).exitCode != 0) {
				Toast toast = Toast.makeText(MainActivity.this, "执行失败，请检查root权限",
						Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
			break;
		}
	}
}
