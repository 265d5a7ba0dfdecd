/*
 * Drives the login screen's third-party sign-in paths end to end under Robolectric and checks what
 * follows each one. A test taps the TT or QQ button, or an entry in the dialog for other ways to
 * log in. For TT it posts credentials to the passport login URL over HTTP to get the redirect,
 * then hands that redirect to the TT login page's WebViewClient. It then checks the next activity,
 * the home page URL, the latest toast or the backend's log. The helpers run in that order: tap or
 * tapInDialog, passportRedirect, navigate, then homeOf or a toast wait.
 */
package com.obvovik.comcap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.obvovik.comcap.View.LoginActivity;
import com.obvovik.comcap.View.MainActivity;
import com.obvovik.comcap.View.TTLoginActivity;
import com.obvovik.comcap.config.AppConfig;
import com.obvovik.util.IdGenerator;
import com.obvovik.zuijsapi.WebBrowserActivity;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ThirdPartyLoginTest extends AppTestCase {

    /**
     * findViewsWithText with FIND_VIEWS_WITH_TEXT matches any view whose text contains the given
     * text, ignoring case, and only the first hit is clicked; no hit makes get(0) throw
     * IndexOutOfBoundsException.
     */
    private static void tap(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<View>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    /**
     * Opens the dialog through its label and clicks the view with the given id in whichever dialog
     * was shown last, so nothing else may open a dialog in between.
     */
    private static void tapInDialog(Activity login, int id) {
        tap(login, "其他方式登录");
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
    }

    /** Signs in on the passport page as its form would and returns the redirect it answers. */
    private static String passportRedirect(String account, String password) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(AppConfig.getInstance().passportLoginUrl).openConnection();
        // Redirects are not followed, so the 302 and its Location header stay readable here.
        conn.setInstanceFollowRedirects(false);
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            // The values are concatenated without URL-encoding, so callers pass plain ASCII
            // without & or =.
            out.write(("accountNo=" + account + "&password=" + password).getBytes(StandardCharsets.UTF_8));
        }
        // Any status other than 302 fails the test here rather than later in navigate.
        assertEquals(302, conn.getResponseCode());
        return conn.getHeaderField("Location");
    }

    /**
     * First requires that the TT login page loaded the passport login URL, then offers url to its
     * client as if the page had been redirected there; true means the client takes the URL over
     * instead of letting the WebView load it.
     */
    private static void navigate(TTLoginActivity tt, String url) {
        WebView web = (WebView) tt.findViewById(R.id.web_for_login);
        assertEquals(AppConfig.getInstance().passportLoginUrl, shadowOf(web).getLastLoadedUrl());
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
    }

    /**
     * Takes the next started MainActivity and polls until its web view has loaded a URL under
     * serverUrl + "home/" + prefix; prefix may be a whole account or only its start, such as
     * "xyqq_" for a generated QQ account.
     */
    private static MainActivity homeOf(final String prefix) throws Exception {
        final MainActivity main = next(MainActivity.class);
        waitFor("the home page of " + prefix, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                String url = webOf(main).getLastLoadedUrl();
                return url != null && url.startsWith(AppConfig.serverUrl + "home/" + prefix);
            }
        });
        return main;
    }

    @Test
    public void ttButtonSignsTheKnownPassportUserIn() throws Exception {
        // The passport account tt1001 is linked to the account zhangsan, whose sign-in the backend
        // logs as ok.
        tap(loginScreen(), "TT登录");
        navigate(next(TTLoginActivity.class), passportRedirect("tt1001", "123456"));
        homeOf("zhangsan");
        assertEquals("zhangsan", AppConfig.userInfo.account);
        assertTrue(backend.logged("/account/thirdparty ok zhangsan"));
    }

    @Test
    public void aPassportRedirectWithItsParametersInAnotherOrderSignsIn() throws Exception {
        tap(loginScreen(), "TT登录");
        // Splitting on ? gives the base and the query; reversing the &-separated pairs, e.g.
        // a=1&b=2 into b=2&a=1, shows that the app reads the parameters by name, not by position.
        String[] redirect = passportRedirect("tt1001", "123456").split("\\?");
        List<String> params = Arrays.asList(redirect[1].split("&"));
        Collections.reverse(params);
        navigate(next(TTLoginActivity.class), redirect[0] + "?" + String.join("&", params));
        homeOf("zhangsan");
    }

    @Test
    public void errorStatusesFromTheServerAreToldToTheUser() throws Exception {
        LoginActivity login = loginScreen();
        // Points QQ registration at another server path; the test then expects the
        // registration-failed toast instead of a home page.
        AppConfig.getInstance().accountRegisterUrl = AppConfig.serverUrl + "account/signup";
        tap(login, "QQ登录");
        waitForToast("注册失败,请检查您的网络");
        // In the same way the third-party login URL is moved, and the TT sign-in must end in the
        // request-failed toast.
        AppConfig.getInstance().thirdPartyLoginUrl = AppConfig.serverUrl + "account/external";
        tap(login, "TT登录");
        navigate(next(TTLoginActivity.class), passportRedirect("tt1001", "123456"));
        waitForToast("请求失败,请检查您的网络");
    }

    /**
     * Polls until the latest toast's text equals text exactly.
     */
    private static void waitForToast(final String text) throws Exception {
        waitFor("the toast " + text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    @Test
    public void ttInTheDialogSendsAnUnknownPassportUserToRegistration() throws Exception {
        tapInDialog(loginScreen(), R.id.third_login_tt);
        navigate(next(TTLoginActivity.class), passportRedirect("tt2002", "pass2002"));
        // tt2002 is linked to no account, so the app starts WebBrowserActivity on the register
        // path instead of MainActivity.
        Intent intent = nextStarted();
        assertEquals(WebBrowserActivity.class.getName(), intent.getComponent().getClassName());
        String url = intent.getStringExtra("url");
        // \Q..\E makes the register path and ?account= match literally; the account is xyt_ plus
        // six hex digits, as generateId gives for type 1, and the pairs are joined by double
        // ampersands with the names percent-encoded.
        assertTrue(url, url.matches("\\Q" + AppConfig.getInstance().registerPath + "?account=\\Exyt_[0-9a-f]{6}&&source=1"
                + "&&identify=tt2002&&nickname=%E7%8E%8B%E4%BA%94&&realname=%E7%8E%8B%E4%BA%94&&mobile=13900000003"));
        // Lets queued work run for 100 ms before reading the latest toast.
        idle(100);
        assertEquals("授权成功,请设置密码.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void qqButtonRegistersTheQqUserAndTheDialogSignsTheSameUserInAgain() throws Exception {
        // A QQ user with no account gets a generated xyqq_ account, which the backend logs as
        // registered and then logged in.
        tap(loginScreen(), "QQ登录");
        MainActivity main = homeOf("xyqq_");
        String account = AppConfig.userInfo.account;
        assertTrue(account, account.matches("xyqq_[0-9a-f]{6}"));
        assertTrue(backend.logged("/account/register ok " + account));
        assertTrue(backend.logged("/account/login ok " + account));

        // After logout the same QQ identity, chosen this time from the dialog, reaches the same
        // account, and the backend logs the register call as existing.
        main.logout();
        tapInDialog(next(LoginActivity.class), R.id.third_login_qq);
        homeOf(account);
        assertTrue(backend.logged("/account/register ok " + account + " existing"));
    }

    @Test
    public void qqWithTheServerStoppedTellsTheUser() throws Exception {
        LoginActivity login = loginScreen();
        // With the backend stopped the registration request cannot connect, and the same toast as
        // for an error status must show.
        backend.stop();
        tap(login, "QQ登录");
        waitFor("the network toast", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "注册失败,请检查您的网络".equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    @Test
    public void aForgedPassportRedirectIsRefusedAndTheUserIsToldSo() throws Exception {
        tap(loginScreen(), "TT登录");
        // ckey=.* replaces everything from ckey= to the end of the URL, so ckey must be the last
        // parameter; the backend must log a refusal of the ckey and no successful sign-in.
        navigate(next(TTLoginActivity.class), passportRedirect("tt1001", "123456").replaceAll("ckey=.*", "ckey=0123456789abcdef0123456789abcdef"));
        waitFor("the refusal toast", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "请求失败,请检查您的网络".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertTrue(backend.logged("/account/thirdparty refused ckey"));
        assertFalse(backend.logged("/account/thirdparty ok"));
    }

    @Test
    public void generatedAccountsAndSpecialCharacters() {
        // The second argument picks the prefix: 0 gives xyqq_ and 1 gives xyt_, each followed by
        // six lowercase hex digits.
        assertTrue(IdGenerator.generateId("x", 0).matches("xyqq_[0-9a-f]{6}"));
        assertTrue(IdGenerator.generateId("x", 1).matches("xyt_[0-9a-f]{6}"));
        // Chinese characters, ASCII letters, digits, a space, a full-width comma and ! pass, while
        // an emoji or $ counts as special.
        assertFalse(IdGenerator.hasSpecialChars("QQ用户 Ab12，!"));
        assertTrue(IdGenerator.hasSpecialChars("张三😀"));
        assertTrue(IdGenerator.hasSpecialChars("a$b"));
    }
}
