/*
 * Checks how the remote screen's Bluetooth and Central buttons behave depending on what the
 * package manager reports as installed. Each test registers packages with Robolectric's package
 * manager through install, starts the app in a Host and taps buttons. It then reads the intents
 * the app sent outside itself and the latest toast. The last test checks that a tapped link, once
 * saved in the instance state, makes a recreated RemoteActivity send the user back to
 * StartupActivity.
 */
package com.fennolor.central.remote;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

import com.fennolor.central.remote.mobile.RemoteActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The Bluetooth and Central buttons by what is installed, and the restart that they set. */
@RunWith(RobolectricTestRunner.class)
public class LinkButtonsTest {
    private static final String CENTRAL = "com.fennolor.central";

    /**
     * JUnit builds a new test instance for each test, so every test gets its own Host.
     */
    private final Host host = new Host();

    @Before
    public void newProcess() throws Exception {
        // Phone's constructor clears the app's static singletons and profile counts and turns
        // Bluetooth on, so no state leaks between tests.
        new Phone();
    }

    /**
     * Both registrations are needed. installPackage makes the package and its versionCode visible
     * to getPackageInfo. addResolveInfoForIntent makes a lookup of exactly the handled intent
     * resolve to the given activity.
     */
    private static void install(String packageName, int versionCode, String activity, Intent handled) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        ResolveInfo resolve = new ResolveInfo();
        resolve.activityInfo = new ActivityInfo();
        resolve.activityInfo.packageName = packageName;
        resolve.activityInfo.name = activity;
        resolve.activityInfo.applicationInfo = info.applicationInfo;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(handled, resolve);
    }

    private static void installCentral(int versionCode) {
        install(CENTRAL, versionCode, CENTRAL + ".Main",
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(CENTRAL));
    }

    @Test
    public void aCompatibleCentralOpensItsOwnScreens() {
        // The next test shows 80010417 is refused, so 80010418 is the lowest version these tests
        // see accepted.
        installCentral(80010418);
        host.start();
        host.tap(R.id.btn_bt_onoff);
        Intent bluetooth = host.startedOutside().get(0);
        assertEquals("android.intent.action.CENTRAL_BLUETOOTH", bluetooth.getAction());
        assertEquals(new ComponentName(CENTRAL, "com.fennolor.central.mobile.BluetoothActivity"), bluetooth.getComponent());
        host.tap(R.id.btn_sbcentral);
        assertEquals(CENTRAL, host.startedOutside().get(1).getComponent().getPackageName());
    }

    @Test
    public void anOldCentralGetsTheStorePageWithTheUpdateToast() {
        installCentral(80010417);
        host.start();
        host.tap(R.id.btn_sbcentral);
        // Without a store installed, a real device could not open this market intent. Robolectric
        // does not check by default, so the store intent is recorded as started.
        assertEquals(Uri.parse("market://details?id=" + CENTRAL), host.startedOutside().get(0).getData());
        assertEquals(JobsTest.string(R.string.central_incompatible), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutAStoreTheWebPageOpensWithTheNoMarketToast() {
        Uri page = Uri.parse("http://support.vendor.example/Products/Products.aspx?catid=1");
        install("org.example.browser", 1, "org.example.browser.Browser", new Intent(Intent.ACTION_VIEW, page));
        host.start();
        // Enabled only after start, so it affects only the tap. startActivity now fails for any
        // intent nothing resolves, so the market intent fails and only the web page, resolved by
        // the browser, gets through.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        host.tap(R.id.btn_sbcentral);
        assertEquals(page, host.startedOutside().get(0).getData());
        assertEquals(JobsTest.string(R.string.no_market), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTappedLinkRestartsTheFlowAfterRecreation() {
        host.start();
        host.tap(R.id.btn_bt_onoff);
        Bundle saved = new Bundle();
        // The tap happens before the state is saved, so the saved bundle carries the tapped-link
        // mark into the new activity.
        host.controller().pause().saveInstanceState(saved).stop();
        Robolectric.buildActivity(RemoteActivity.class).setup(saved);
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(StartupActivity.class.getName(), restart.getComponent().getClassName());
    }
}
