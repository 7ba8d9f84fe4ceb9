/*
 * Tests UpdateManger through MainActivity launches. The version line's type field chooses whether
 * a dialog appears and which negative button it has, and the ignore choice is stored in SH3_SP. A
 * download is written to tempApkFile.apk and installed through a FileProvider content URI. The
 * install waits for the install permission, and an archive with another package name or signer is
 * deleted instead of installed. Each test gives the installed package a known signer and clears
 * FileProvider's root cache first.
 */
package cn.belberix.sjs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ProgressBar;

import androidx.core.content.FileProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateMangerTest extends ServerTestCase {
	/**
	 * The installed package's signer; an archive passes the signer check only when it carries this
	 * same signature.
	 */
	private static final Signature SIGNER = new Signature("0a0b0c");

	private Application app;
	private File apk;

	@Before
	public void installedApp() throws Exception {
		// FileProvider caches the roots of an earlier test's data directory.
		Field cache = FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
		app = RuntimeEnvironment.getApplication();
		// Granted, so that the launch asks for no permission and starts no activity for it.
		shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		// Gives the installed package a signature for the downloaded archive to be compared
		// against.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo("cn.belberix.sjs").signatures = new Signature[] { SIGNER };
		// The file that the download writes and installApk reads.
		apk = new File(app.getFilesDir(), "tempApkFile.apk");
	}

	private MainActivity launch(String versionLine) throws Exception {
		// Waits for the single version request to be answered and acted on, so any dialog exists
		// on return.
		serve("/version.txt", versionLine);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		settleAfter(1);
		return activity;
	}

	private UpdateManger newUpdateManger(MainActivity activity) {
		return new UpdateManger(activity, app, (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
	}

	/** Runs getNewVersion off the main thread against the served line. */
	private static void fetchNewVersion(UpdateManger manger) throws InterruptedException {
		// getNewVersion reads from the server; join ensures isShowUpdate is read only after that
		// read ends.
		Thread thread = new Thread(manger::getNewVersion);
		thread.start();
		thread.join();
	}

	/** Runs the version check once more, as MainActivity does, and returns the latest dialog shown. */
	private AlertDialog check(MainActivity activity, String versionLine) throws Exception {
		serve("/version.txt", versionLine);
		// Counting first makes settleAfter wait for this check's request rather than the launch's
		// earlier one.
		int before = requests.size();
		newUpdateManger(activity).checkUpdateInfo();
		settleAfter(before + 1);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String negativeButton(AlertDialog dialog) {
		return dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString();
	}

	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling runs the click's posted work before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void serveArchive(String packageName, Signature signer) throws Exception {
		PackageInfo archive = new PackageInfo();
		archive.packageName = packageName;
		archive.signatures = new Signature[] { signer };
		// Makes the package manager report this name and signer for the archive at the apk path.
		shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getPath(), archive);
	}

	@Test
	public void offerWithoutMessageShowsTheBuiltInOneAndPostponeOnlyCloses() throws Exception {
		// Type 2 without a message field shows the built-in message, with a postpone button that
		// stores no ignore code.
		launch("110|1.1.0|2|sj");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("烽烟云起简版有最新安装包，请下载！", shadowOf(dialog).getMessage().toString());
		assertEquals("下载", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals("下次再说", negativeButton(dialog));

		press(dialog, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(dialog.isShowing());
		assertFalse(app.getSharedPreferences("SH3_SP", Context.MODE_PRIVATE).contains("ignoreVersionCode"));
	}

	@Test
	public void ignoredCodeIsNotOfferedAgain() throws Exception {
		// Type 1 offers an ignore button, and pressing it stores the offered code, 110.
		MainActivity activity = launch("110|1.1.0|1|sj");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("不下载", negativeButton(dialog));
		press(dialog, AlertDialog.BUTTON_NEGATIVE);
		assertEquals(110, app.getSharedPreferences("SH3_SP", Context.MODE_PRIVATE).getInt("ignoreVersionCode", 0));

		ShadowAlertDialog.reset();
		// The same code is checked again after the dialogs are reset, and no new dialog appears
		// for it.
		assertNull(check(activity, "110|1.1.0|1|sj"));
	}

	@Test
	public void typeFourPicksIgnorePostponeOrForceFromTheThresholds() throws Exception {
		// An empty line offers nothing; the launch is only needed to get an activity.
		MainActivity activity = launch("");
		// With type 4, fields seven and eight choose the negative button. 105|100 gives ignore,
		// 106|105 gives postpone, and 106|106 or missing fields give exit.
		assertEquals("不下载", negativeButton(check(activity, "110|1.1.0|4|sj|u|m|105|100")));
		assertEquals("下次再说", negativeButton(check(activity, "110|1.1.0|4|sj|u|m|106|105")));
		assertEquals("退出", negativeButton(check(activity, "110|1.1.0|4|sj|u|m|106|106")));
		assertEquals("退出", negativeButton(check(activity, "110|1.1.0|4|sj")));
	}

	@Test
	public void noNewerCodeOrTypeZeroOffersNothing() throws Exception {
		// Code 105 offers nothing, and neither does type 0 even at code 110.
		MainActivity activity = launch("105|1.0.5|3|sj");
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertNull(check(activity, "110|1.1.0|0|sj"));
	}

	@Test
	public void downloadSavesTheApkMovesTheBarToTheEndAndInstalls() throws Exception {
		byte[] body = new byte[5000];
		// The non-zero last byte means a file of the right length but not fully written fails the
		// comparison.
		body[4999] = 7;
		served.put("/app.apk", body);
		serveArchive("cn.belberix.sjs", SIGNER);
		shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
		// The download URL names port 18080 explicitly, so it must equal the port ServerTestCase
		// takes from notice_url.
		MainActivity activity = launch("110|1.1.0|1|sj|http://localhost:18080/app.apk");

		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		AlertDialog download = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("游戏版本更新", shadowOf(download).getTitle().toString());
		// The install activity starts only after the whole file is written, so this wait covers
		// the download.
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

		assertArrayEquals(body, Files.readAllBytes(apk.toPath()));
		// The bar ends at 100 once all 5000 bytes have arrived.
		assertEquals(100, ((ProgressBar) download.findViewById(R.id.progress)).getProgress());
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("content", install.getData().getScheme());
		// The authority is the package name plus ".fileprovider".
		assertEquals("cn.belberix.sjs.fileprovider", install.getData().getAuthority());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}

	@Test
	public void installAsksForThePermissionFirstAndGoesOnFromActivityResult() throws Exception {
		MainActivity activity = launch("");
		Files.write(apk.toPath(), new byte[] { 1, 2, 3 });
		serveArchive("cn.belberix.sjs", SIGNER);
		// Without install permission, installApk requests the unknown-sources settings for this
		// package and shows a toast. Once the permission is granted, the same result starts the
		// install.
		shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);

		// Calling the result hook directly reaches installApk with the file written above, without
		// a download.
		activity.onActivityResult(UpdateManger.REQUEST_INSTALL_PERM, 0, null);
		Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
		assertEquals("package:cn.belberix.sjs", settings.getDataString());
		assertEquals("请允许升级安装新版本", ShadowToast.getTextOfLatestToast());

		shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
		activity.onActivityResult(UpdateManger.REQUEST_INSTALL_PERM, 0, null);
		assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void archiveOfAnotherPackageOrSignerIsDeletedAndNotInstalled() throws Exception {
		MainActivity activity = launch("");
		shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
		// Both a wrong package name and, below, a wrong signer must delete the file.
		serveArchive("cn.belberix.other", SIGNER);
		Files.write(apk.toPath(), new byte[] { 1 });
		activity.onActivityResult(UpdateManger.REQUEST_INSTALL_PERM, 0, null);
		assertFalse(apk.exists());

		serveArchive("cn.belberix.sjs", new Signature("0d0e0f"));
		Files.write(apk.toPath(), new byte[] { 1 });
		activity.onActivityResult(UpdateManger.REQUEST_INSTALL_PERM, 0, null);
		assertFalse(apk.exists());
		// Neither rejected archive started an install activity.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void versionNameCheckComparesTheServerNameWithTheInstalledOne() throws Exception {
		MainActivity activity = launch("");
		UpdateManger manger = newUpdateManger(activity);
		// Here the check compares version names: the two-field line offers 1.1.0 but not 1.0.5.
		serve("/version.txt", "1.1.0|1");
		fetchNewVersion(manger);
		assertTrue(manger.isShowUpdate());

		serve("/version.txt", "1.0.5|1");
		fetchNewVersion(manger);
		assertFalse(manger.isShowUpdate());
	}
}
