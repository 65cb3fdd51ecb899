/*
 * Checks the live-agent screen, reached from the signed-in main activity through a menu action:
 * the queue details, the call button with its one-time escalation to the stub server, decoding of
 * a response with no charset, an unknown queue, and the ways back to the menu. openBilling opens
 * the billing agent and waits for its queue text, and the other tests start from it or reopen it
 * with a different queue.
 */
package com.tornetia.smartcare.android.widgets;

import static com.tornetia.smartcare.android.support.AppDriver.texts;
import static com.tornetia.smartcare.android.support.AppDriver.waitUntil;
import static com.tornetia.smartcare.android.support.AppDriver.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import com.google.gson.JsonObject;
import com.tornetia.smartcare.android.optimum.MainActivity;
import com.tornetia.smartcare.android.support.AppDriver;
import com.tornetia.smartcare.android.t3.MenuActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AgentTest {

    private StubServer server;
    private MainActivity main;

    @Before
    public void setUp() {
        server = AppDriver.server();
        main = AppDriver.signIn("jsmith", "Welcome1");
    }

    private AgentActivity openBilling() {
        AgentActivity agent = AppDriver.openAction(main, "Billing_Menu", "Agent_Billing");
        // The queue text appears only after the queue answer arrives, so the checks that follow
        // can rely on it.
        waitUntil("the queue", () -> withText(agent, "Billing specialists are available now.") != null);
        return agent;
    }

    @Test
    public void callNowEscalatesOnceAndCallsTheQueuesNumber() {
        AgentActivity agent = openBilling();
        assertTrue(texts(agent).containsAll(List.of("Talk to Billing", "Average wait: 2 minutes", "Call Now")));

        withText(agent, "Call Now").performClick();
        // The tap dials the queue's number directly with ACTION_CALL.
        Intent call = shadowOf(agent).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:18005550111", call.getDataString());
        waitUntil("the escalation", () -> !server.escalations().isEmpty());
        JsonObject sent = server.escalations().get(0);
        assertEquals("100001", sent.get("AccountId").getAsString());
        assertEquals("BillingQuestion", sent.get("Reason").getAsString());
        assertEquals("SmartCareApp", sent.get("Origin").getAsString());

        // A second tap still dials. The test waits half a second of wall time so that any late
        // escalation would have arrived, then expects only the first.
        withText(agent, "Call Now").performClick();
        assertEquals("tel:18005550111", shadowOf(agent).getNextStartedActivity().getDataString());
        long settled = System.currentTimeMillis() + 500;
        waitUntil("a moment", () -> System.currentTimeMillis() > settled);
        assertEquals("a second call escalates no more", 1, server.escalations().size());
    }

    @Test
    public void aQueueSentWithoutACharsetIsReadAsUtf8() {
        // The stub server labels JSON "text/json" with no charset, so the accented Spanish text
        // shows correctly only if it is read as UTF-8.
        server.setJsonType("text/json");
        AgentActivity espanol = AppDriver.relaunch(openBilling(), "queue", "espanol");
        waitUntil("the queue", () -> withText(espanol, "Atención en español disponible ahora.") != null);
    }

    @Test
    public void unknownQueueShowsTheConnectionProblemAndCallsNoOne() {
        AgentActivity unknown = AppDriver.relaunch(openBilling(), "queue", "nosuch");
        waitUntil("the answer", () -> withText(unknown,
                "There was a problem connecting to the support queue. Please try again later.") != null);
        withText(unknown, "Call Now").performClick();
        // Drains every activity the screen started and checks that none of them is a call.
        for (Intent started; (started = shadowOf(unknown).getNextStartedActivity()) != null; ) {
            assertNotEquals(Intent.ACTION_CALL, started.getAction());
        }
        assertTrue(server.escalations().isEmpty());
    }

    @Test
    public void homeAndBackReturnToTheMenu() {
        AgentActivity agent = openBilling();
        // Home finishes the agent screen; its result is then passed back to main.
        withText(agent, "Home").performClick();
        assertTrue(agent.isFinishing());
        AppDriver.returnResult(agent, main);

        AgentActivity again = AppDriver.openAction(main, "Support_Menu", "Agent_Technical");
        waitUntil("the queue", () -> withText(again, "Technical support is available 24 hours a day.") != null);
        // Back likewise finishes the agent screen, and main then moves on to the menu.
        again.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(again.isFinishing());
        AppDriver.returnResult(again, main);
        assertTrue(AppDriver.follow(main) instanceof MenuActivity);
    }
}
