/*
 * Drives the Mine tab and the screens behind it: settings, about, logout and the tab bar, plus
 * what a restart shows with and without a saved session. Views are found by id, or by exact
 * visible text through a depth-first search of the window's view tree, and tap clicks the first
 * match. The rate-us test changes the static Build.MANUFACTURER and restores it in a finally
 * block.
 */
package com.obvovik.comcap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.obvovik.comcap.View.AboutOurActivity;
import com.obvovik.comcap.View.LoginActivity;
import com.obvovik.comcap.View.MainActivity;
import com.obvovik.comcap.View.MyWebBrowserActivity;
import com.obvovik.comcap.View.SettingActivity;
import com.obvovik.comcap.config.AppConfig;
import com.obvovik.util.StoragePaths;
import com.obvovik.zuijsapi.JsApiConfig;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class MineTest extends AppTestCase {

    /**
     * Searches the view tree depth first and returns the first TextView (buttons included, as they
     * extend TextView) whose whole text equals text, or null. If nothing matches, tap throws a
     * NullPointerException, which fails the test.
     */
    private static View withText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void tap(Activity activity, String text) {
        withText(activity.getWindow().getDecorView(), text).performClick();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Signed in, with the tabs' delayed start work done. */
    private MainActivity signedIn() throws Exception {
        MainActivity main = signIn();
        idle(3000);
        return main;
    }

    /** Opens Mine and taps its 设置 (the home page has a hidden button of the same id). */
    private static SettingActivity settings(MainActivity main) throws Exception {
        main.findViewById(R.id.tab2layout).performClick();
        View mine = main.findViewById(R.id.mine_account);
        // Climbs from mine_account to the nearest ancestor that contains a btnSetting, so the
        // button clicked is the one on the Mine page rather than the hidden home-page one with the
        // same id.
        while (mine.findViewById(R.id.btnSetting) == null) {
            mine = (View) mine.getParent();
        }
        mine.findViewById(R.id.btnSetting).performClick();
        return next(SettingActivity.class);
    }

    private AboutOurActivity about() throws Exception {
        tap(settings(signedIn()), "关于我们");
        return next(AboutOurActivity.class);
    }

    @Test
    public void signedInUserOpensMineSettingsAndAboutThenLogsOut() throws Exception {
        MainActivity main = signedIn();
        SettingActivity setting = settings(main);
        // The Mine page shows the signed-in account.
        assertEquals("zhangsan", text(main, R.id.mine_account));
        tap(setting, "关于我们");
        waitFor("the web app's version file", () -> new File(StoragePaths.getInstance(null).getVersionFile()).exists());
        assertEquals("版本1.0.0(In1.0.0.1)", text(next(AboutOurActivity.class), R.id.about_our_version));
        // Logging out clears the settings, the user info and the JS API session. It opens the
        // login screen with action "logout" and finishes both the home and settings screens.
        tap(setting, "退出登录");
        assertNull(AppConfig.settings);
        assertNull(AppConfig.userInfo);
        assertNull(JsApiConfig.accountSession);
        assertEquals("logout", next(LoginActivity.class).getIntent().getStringExtra("action"));
        assertTrue(main.isFinishing() && setting.isFinishing());
    }

    @Test
    public void tabBarSwitchesThePagerAndItsTabs() throws Exception {
        MainActivity main = signIn();
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
        RadioButton records = (RadioButton) main.findViewById(R.id.main_tab_records);
        RadioButton mine = (RadioButton) main.findViewById(R.id.main_tab_mine);
        // tab2layout selects pager page 1 and checks the Mine button, and tab1layout returns to
        // page 0 and the records button; each switch unchecks the other button.
        main.findViewById(R.id.tab2layout).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertTrue(mine.isChecked() && !records.isChecked());
        main.findViewById(R.id.tab1layout).performClick();
        assertEquals(0, pager.getCurrentItem());
        assertTrue(records.isChecked() && !mine.isChecked());

        // The system re-creates the screen, and the tabs' fragments with it, from saved state.
        final ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup();
        again.recreate();
        waitFor("the re-created home page", () -> String.valueOf(webOf(again.get()).getLastLoadedUrl()).endsWith("home/zhangsan"));
    }

    @Test
    public void aboutDialsItsNumberAndOpensTheCompanySite() throws Exception {
        AboutOurActivity about = about();
        // The support number opens the dialer through ACTION_DIAL with a tel: URI. The company
        // link's text is opened in the in-app browser as the URL itself.
        tap(about, "4008001234");
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:4008001234", dial.getDataString());
        String site = text(about, R.id.about_our_company_url);
        tap(about, site);
        Intent page = nextStarted();
        assertEquals(MyWebBrowserActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(site, page.getStringExtra("url"));
    }

    @Test
    public void rateUsOpensTheMakersMarketOrSaysNoneIsInstalled() throws Exception {
        AboutOurActivity about = about();
        String maker = Build.MANUFACTURER;
        try {
            tap(about, "给我们评分");
            Intent market = nextStarted();
            assertEquals("market://details?id=com.obvovik.comcap", market.getDataString());
            assertNull(market.getPackage());

            ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Xiaomi");
            tap(about, "给我们评分");
            assertEquals("您尚未安装应用市场！", ShadowToast.getTextOfLatestToast());

            ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "HUAWEI");
            PackageInfo huawei = new PackageInfo();
            huawei.packageName = "com.huawei.appmarket";
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(huawei);
            tap(about, "给我们评分");
            market = nextStarted();
            assertEquals("market://details?id=com.obvovik.comcap", market.getDataString());
            assertEquals("com.huawei.appmarket", market.getPackage());
        } finally {
            // Build.MANUFACTURER is static, so restoring it keeps the change from reaching later
            // tests.
            ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", maker);
        }
    }

    @Test
    public void restartSignsInAndShowsTheAccountOnMine() throws Exception {
        // After sign-in, newProcess and launch run the app again. The account appearing on Mine
        // shows that the saved session signed the user in.
        signedIn();
        newProcess();
        MainActivity main = launch();
        main.findViewById(R.id.tab2layout).performClick();
        waitFor("the account on Mine", () -> "zhangsan".equals(text(main, R.id.mine_account)));
    }

    @Test
    public void afterLogoutARestartShowsTheLoginScreen() throws Exception {
        // After logout, a restart lands on the login screen again, so no session outlives logout.
        tap(settings(signedIn()), "退出登录");
        next(LoginActivity.class);
        newProcess();
        launch();
        next(LoginActivity.class);
    }
}
