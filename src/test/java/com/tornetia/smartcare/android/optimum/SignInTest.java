package com.tornetia.smartcare.android.optimum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tornetia.smartcare.android.support.AppDriver;
import com.tornetia.smartcare.android.t3.MenuActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private StubServer server;

    @Before
    public void setUp() {
        server = AppDriver.server();
    }

    @Test
    public void goodSignInRegistersReportsAndOpensTheMenu() {
        MainActivity main = AppDriver.signIn("jsmith", "Welcome1");
        SmartCareApp app = (SmartCareApp) main.getApplication();
        assertEquals("100001", app.getUser_2().getValue());
        assertTrue(app.getLastLogin() > 0);
        AppDriver.waitUntil("the device registration and Login event",
                () -> !server.registrations().isEmpty()
                        && server.events().toString().contains("\"Login\""));
        assertEquals("100001", server.registrations().get(0).get("AccountID").getAsString());

        MenuActivity menu = AppDriver.follow(main);
        assertTrue(menu != null);
    }
}
