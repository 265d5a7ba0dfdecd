package com.obvovik.comcap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obvovik.comcap.View.MainActivity;
import com.obvovik.comcap.config.AppConfig;

import org.junit.Test;

public class LoginTest extends AppTestCase {

    @Test
    public void accountLoginLandsOnTheTabsWithTheHomePage() throws Exception {
        MainActivity main = signIn();
        assertEquals("zhangsan", AppConfig.userInfo.account);
        assertTrue(backend.logged("/account/login ok"));
    }
}
