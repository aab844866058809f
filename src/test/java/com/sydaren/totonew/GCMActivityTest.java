package com.sydaren.totonew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import backend.BackendStub;

/** GCMActivity's launch against the backend stand-in of stubs/backend. */
@RunWith(RobolectricTestRunner.class)
public class GCMActivityTest {

	private static final Path DATA = Path.of("stubs/backend/backend.properties");

	private final Application app = (Application) RuntimeEnvironment.getApplication();
	private final PausedExecutorService background = new PausedExecutorService();
	private SharedPreferences prefs;
	private BackendStub backend;

	@Before
	public void setUp() throws Exception {
		backend = new BackendStub(0, DATA);
		System.setProperty("toto.backend", "http://127.0.0.1:" + backend.server.getAddress().getPort());
		ShadowPausedAsyncTask.overrideExecutor(background);
		prefs = app.getSharedPreferences("com.sydaren.totonew", Context.MODE_PRIVATE);
	}

	@After
	public void tearDown() {
		backend.server.stop(0);
		System.clearProperty("toto.backend");
	}

	private void addAccounts(String... names) {
		for (String name : names) {
			shadowOf(AccountManager.get(app)).addAccount(new Account(name, "com.google"));
		}
	}

	private void installPlayServices() {
		PackageInfo services = new PackageInfo();
		services.packageName = "com.google.android.gms";
		shadowOf(app.getPackageManager()).installPackage(services);
	}

	/** A user who registered under the current versionCode. */
	private void storeReturningUser(String email) {
		prefs.edit().putString("user_email", email).putString("registration_id", "stored-id")
				.putInt("appVersion", 1).commit();
	}

	private GCMActivity launch() {
		GCMActivity activity = Robolectric.buildActivity(GCMActivity.class).setup().get();
		settle();
		return activity;
	}

	/** Registration, then the post: each runs in the background and ends on the main thread. */
	private void settle() {
		for (int round = 0; round < 2; round++) {
			background.runAll();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private void assertMainActivityOpened(GCMActivity activity) {
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void firstLaunchRegistersPostsAndStoresTheReply() throws Exception {
		addAccounts("wei@yahoo.com", "tan.wei@gmail.com", "+6591234567");
		installPlayServices();

		GCMActivity activity = launch();

		String regId = prefs.getString("registration_id", "");
		assertFalse(regId.isEmpty());
		assertEquals(1, prefs.getInt("appVersion", 0));
		Map<String, String> sent = backend.accounts.get("tan.wei@gmail.com");
		assertNotNull(sent);
		assertEquals("+6591234567", sent.get("google_plus_profile"));
		assertEquals("1", sent.get("update_required"));
		assertEquals("1", sent.get("version"));
		assertEquals(regId, sent.get("gcm_reg_id"));

		Properties data = new Properties();
		try (Reader in = Files.newBufferedReader(DATA)) {
			data.load(in);
		}
		assertEquals(sent.get("uid"), prefs.getString("user_id", null));
		for (int i = 1; i <= 7; i++) {
			assertEquals(data.getProperty("no" + i), prefs.getString("win_no" + i, null));
		}
		assertEquals(data.getProperty("message"), prefs.getString("message", null));
		assertEquals(Integer.parseInt(data.getProperty("avail_row_cnt")), prefs.getInt("max_rows", 0));
		assertTrue(prefs.getBoolean("ad_free_service", false));
		assertMainActivityOpened(activity);
	}

	@Test
	public void returningUserWithTheSameVersionPostsTheStoredIdWithoutOrders() {
		storeReturningUser("lim@gmail.com");
		installPlayServices();

		GCMActivity activity = launch();

		Map<String, String> sent = backend.accounts.get("lim@gmail.com");
		assertEquals("0", sent.get("update_required"));
		assertEquals("stored-id", sent.get("gcm_reg_id"));
		assertEquals("stored-id", prefs.getString("registration_id", null));
		assertFalse(prefs.getBoolean("ad_free_service", true));
		assertMainActivityOpened(activity);
	}

	@Test
	public void failedRegistrationStillPostsAndOpensMain() {
		addAccounts("lim@gmail.com");
		installPlayServices();
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		GCMActivity activity = Robolectric.buildActivity(GCMActivity.class).setup().get();
		background.runAll();
		shadowOf(connectivity).setActiveNetworkInfo(online);

		settle();

		assertEquals("", backend.accounts.get("lim@gmail.com").get("gcm_reg_id"));
		assertEquals("", prefs.getString("registration_id", ""));
		assertMainActivityOpened(activity);
	}

	@Test
	public void deviceIdStandsInForAMissingLineNumber() {
		storeReturningUser("lim@gmail.com");
		installPlayServices();
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setDeviceId("358240051111110");

		launch();

		assertEquals("358240051111110", backend.accounts.get("lim@gmail.com").get("google_plus_profile"));
		assertEquals("358240051111110", prefs.getString("device_number", null));
	}

	@Test
	public void withoutPlayServicesTheDialogShowsAndNaIsPosted() {
		addAccounts("lim@gmail.com");

		launch();

		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		Map<String, String> sent = backend.accounts.get("lim@gmail.com");
		assertEquals("NA", sent.get("gcm_reg_id"));
		assertEquals("", sent.get("version"));
		assertEquals("", prefs.getString("registration_id", ""));
	}

	@Test
	public void offlineToastsAndStays() {
		storeReturningUser("lim@gmail.com");
		installPlayServices();
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);

		GCMActivity activity = launch();

		assertEquals("Check Internet Connection", ShadowToast.getTextOfLatestToast());
		assertTrue(backend.accounts.isEmpty());
		assertNull(shadowOf(app).getNextStartedActivity());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void unreachableBackendStoresNothingAndStillOpensMain() {
		backend.server.stop(0);
		storeReturningUser("lim@gmail.com");
		installPlayServices();

		GCMActivity activity = launch();

		assertNull(prefs.getString("user_id", null));
		assertMainActivityOpened(activity);
	}
}
