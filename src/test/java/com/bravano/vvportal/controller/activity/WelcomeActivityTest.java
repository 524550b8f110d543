package com.bravano.vvportal.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.bravano.vvportal.AppTestBase;
import com.bravano.vvportal.MyApplication;

import org.junit.Test;

public class WelcomeActivityTest extends AppTestBase {

    @Test
    public void startRegistersTheInstallAndOpensTheBookStore() {
        server.setAppType(3);
        Activity home = startApp();
        assertTrue(home instanceof BookStoreActivity);
        assertEquals(3, MyApplication.instance.appInfo.appType);
        assertTrue(MyApplication.instance.member != null);
    }
}
