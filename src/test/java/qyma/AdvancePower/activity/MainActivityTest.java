/*
 * Drives MainActivity under Robolectric and checks which root commands each button sends by
 * reading the lines recorded in the LOG file. Each test launches the activity through the
 * package's launch intent, clicks buttons and compares the recorded lines. When the REFUSE file
 * exists, the tests expect every fallback command and a failure toast. Hooks around each test
 * delete both files and put back the security manager that trapExit replaces.
 */
package qyma.AdvancePower.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.*;
import android.view.View;
import android.view.ViewGroup;

import java.nio.file.*;
import java.security.Permission;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import qyma.AdvancePower.R;

/** Root commands land in the log of the stand-in stubs/su. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Both paths come from the SU_LOG environment variable; if it is unset, Paths.get receives
	 * null and class initialization fails with a NullPointerException.
	 */
	static final Path LOG = Paths.get(System.getenv("SU_LOG")), REFUSE = Paths.get(LOG + ".refuse");
	/**
	 * The exact toast text the activity is expected to show once every command for an action has
	 * failed.
	 */
	static final String FAILED = "执行失败，请检查root权限";
	/**
	 * Captured when the test instance is built, before any test installs its trapping manager, so
	 * restoreExit can put the earlier one back.
	 */
	final SecurityManager securityManager = System.getSecurityManager();

	@Before
	public void clearStandIn() throws Exception {
		// Each test starts with no recorded commands and no REFUSE file, so a test that needs
		// refusal must create the file itself.
		Files.deleteIfExists(LOG);
		Files.deleteIfExists(REFUSE);
	}

	@After
	public void restoreExit() {
		System.setSecurityManager(securityManager);
	}

	/** Starts the launcher activity the way a launcher does; confirmation stays at its default unless off. */
	static ActivityController<MainActivity> launch(boolean confirm) {
		if (!confirm) {
			// commit rather than apply writes synchronously, so the activity built below already
			// sees the value.
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
					.putBoolean("preference_confirm_dialog", false).commit();
		}
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("qyma.AdvancePower");
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(MainActivity.class, intent).setup();
	}

	static List<String> sent() throws Exception {
		// A missing LOG file means nothing was sent and is reported as an empty list.
		return Files.exists(LOG) ? Files.readAllLines(LOG) : List.of();
	}

	static void click(MainActivity activity, int id, String... commands) throws Exception {
		// Clearing first makes the comparison cover only this click; calling click with no
		// commands asserts that nothing was sent at once, as the confirmation test does.
		Files.deleteIfExists(LOG);
		activity.findViewById(id).performClick();
		assertEquals(Arrays.asList(commands), sent());
	}

	/** System.exit would end the test JVM: it throws instead. */
	static void trapExit() {
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission permission) {
			}

			public void checkExit(int status) {
				// checkPermission above allows everything else, so only exit is blocked; the
				// SecurityException propagates out of the click or back press for assertThrows to
				// catch.
				throw new SecurityException();
			}
		});
	}

	static int shownButtons(MainActivity activity) {
		// The content frame's first child is taken as the button container, so this count depends
		// on that layout.
		ViewGroup menu = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		int shown = 0;
		for (int i = 0; i < menu.getChildCount(); i++) {
			shown += menu.getChildAt(i).getVisibility() == View.VISIBLE ? 1 : 0;
		}
		return shown;
	}

	@Test
	public void launcherShowsAllThirteenButtonsFullWidth() {
		MainActivity activity = launch(true).get();
		assertEquals(13, shownButtons(activity));
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, activity.getWindow().getAttributes().width);
		assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, activity.getWindow().getAttributes().height);
	}

	@Test
	public void eachActionSendsItsCommandAtOnceWithoutConfirmation() throws Exception {
		MainActivity activity = launch(false).get();
		click(activity, R.id.reboot, "reboot");
		click(activity, R.id.rebootfast, "svc power reboot");
		click(activity, R.id.poweroff, "reboot -p");
		click(activity, R.id.poweroffnow, "svc power shutdown");
		click(activity, R.id.reboot_recovery_fast, "reboot recovery");
		click(activity, R.id.reboot_recovery_normal, "svc power reboot recovery");
		click(activity, R.id.reboot_bootloader_fast, "reboot bootloader");
		click(activity, R.id.reboot_bootloader_normal, "svc power reboot bootloader");
		click(activity, R.id.reboot_zygote, "setprop ctl.restart zygote");
		click(activity, R.id.reboot_safemode, "setprop persist.sys.safemode 1", "svc power reboot");
		click(activity, R.id.reboot_download, "reboot download");
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void refusedRootTriesEachFallbackInOrderThenToasts() throws Exception {
		Files.createFile(REFUSE);
		MainActivity activity = launch(false).get();
		// With root refused, one click records the primary command followed by each fallback in
		// order, for example four lines for reboot.
		click(activity, R.id.reboot, "reboot", "am start -a android.intent.action.REBOOT", "reboot system",
				"reboot now");
		click(activity, R.id.poweroff, "reboot -p", "am start -a android.intent.action.ACTION_REQUEST_SHUTDOWN");
		click(activity, R.id.reboot_zygote, "setprop ctl.restart zygote", "busybox killall system_server");
		assertEquals(3, ShadowToast.shownToastCount());
		assertEquals(FAILED, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void confirmationRunsTheActionOnlyOnOkAndSettingsNeverAsks() throws Exception {
		MainActivity activity = launch(true).get();
		click(activity, R.id.reboot_download);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("温馨提示", shadowOf(dialog).getTitle());
		assertEquals("确定执行此操作吗？", shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Idling the main looper lets the work posted by the dialog button finish before the log
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of(), sent());
		click(activity, R.id.reboot_download);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("reboot download"), sent());

		AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
		click(activity, R.id.set);
		// The latest dialog is still the same object, so the settings button opened no
		// confirmation even though confirmation is on.
		assertSame(last, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(SettingsActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void settingsHasACheckedBoxForEveryKeyTheMenuReadsAndClosesWhenStopped() throws Exception {
		ActivityController<MainActivity> menu = launch(true);
		menu.get().findViewById(R.id.set).performClick();
		ActivityController<SettingsActivity> settings = Robolectric
				.buildActivity(SettingsActivity.class, shadowOf(menu.get()).getNextStartedActivity()).setup();
		PreferenceScreen screen = settings.get().getPreferenceScreen();
		assertEquals(13, screen.getPreferenceCount());
		for (int i = 0; i < 13; i++) {
			CheckBoxPreference box = (CheckBoxPreference) screen.getPreference(i);
			assertTrue(box.isChecked());
			box.setChecked(false);
		}
		settings.pause().stop();
		assertTrue(settings.get().isFinishing());
		// Pausing and resuming makes the menu reread the keys, which is when buttons get hidden.
		menu.pause().resume();
		assertEquals(1, shownButtons(menu.get()));
		// The click sends at once although the menu was launched with confirmation on, so the test
		// expects clearing the boxes to turn confirmation off too; performClick runs the action
		// even on a hidden button.
		click(menu.get(), R.id.reboot_download, "reboot download");
	}

	@Test
	public void offKeyHidesOnlyItsPairedButtonOnResume() {
		ActivityController<MainActivity> menu = launch(true);
		PreferenceManager.getDefaultSharedPreferences(menu.get()).edit()
				.putBoolean("preference_show_reboot_downloadmode", false).commit();
		// The key is written while the activity is running and is expected to take effect only on
		// the following resume.
		menu.pause().resume();
		assertEquals(View.GONE, menu.get().findViewById(R.id.reboot_download).getVisibility());
		assertEquals(12, shownButtons(menu.get()));
	}

	@Test
	public void restartSystemUiEndsTheProcessWhetherOrNotRootWorks() throws Exception {
		View button = launch(false).get().findViewById(R.id.reboot_systemui);
		trapExit();
		// The activity is expected to kill its own pid and then call System.exit, which the trap
		// turns into this exception.
		assertThrows(SecurityException.class, button::performClick);
		assertEquals(List.of("busybox pkill com.android.systemui"), sent());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		Files.delete(LOG);
		// With REFUSE present, the second attempt also records the fallback pkill, and the failure
		// toast still appears before the exit.
		Files.createFile(REFUSE);
		assertThrows(SecurityException.class, button::performClick);
		assertEquals(List.of("busybox pkill com.android.systemui", "pkill -f com.android.systemui"), sent());
		assertEquals(FAILED, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backEndsTheWholeProcess() {
		MainActivity activity = launch(true).get();
		trapExit();
		// A back press is expected to kill the process and exit, rather than only finish the
		// activity.
		assertThrows(SecurityException.class, activity::onBackPressed);
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}
}
