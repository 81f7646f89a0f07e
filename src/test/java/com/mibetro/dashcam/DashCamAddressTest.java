/*
 * Robolectric tests of how the app finds a dash cam's address, and of the session request of both
 * device families against a local DashCamServer. The default host of one family comes from the
 * Wi-Fi DHCP gateway; the other's is fixed. The app context and the polling await are shared from
 * DashCamDevicesTest. Each family test opens a session, then marks the camera as held by another
 * phone and expects the request to report -3.
 */
package com.mibetro.dashcam;

import static com.mibetro.dashcam.DashCamDevicesTest.app;
import static com.mibetro.dashcam.DashCamDevicesTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import com.mibetro.dashcam.command.CameraRequest;
import com.mibetro.dashcam.config.ApiUrls;
import com.mibetro.dashcam.config.ApiUrls2;
import com.mibetro.dashcam.network.api.SessionRequest;
import com.mibetro.midrive.base.service.callback.ResultCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import standin.dashcam.DashCamServer;

/** The device address setting and its defaults; both families against the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DashCamAddressTest {

    /** Answers "ok" or the error code the request reports. */
    static class Outcome implements ResultCallback<Boolean> {
        /**
         * The result is held atomically because the reply may arrive on another thread.
         */
        final AtomicReference<String> result = new AtomicReference<>();

        @Override
        public void onSuccess(Boolean ok) {
            result.set("ok");
        }

        @Override
        public void onError(int code, String msg) {
            // An error is recorded as its code in text form, such as "-3", so it can be compared
            // with "ok" in one assertion.
            result.set(String.valueOf(code));
        }

        String await() throws InterruptedException {
            DashCamDevicesTest.await("reply", () -> result.get() != null);
            // Reading the result also clears it, so the same Outcome can wait for the next
            // request's reply.
            return result.getAndSet(null);
        }
    }

    @Test
    public void defaultsAreTheGatewayAndTheHisiAddress() {
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 1 << 24 | 1 << 16 | 168 << 8 | 192; // 192.168.1.1, little-endian as Android keeps it
        // The shadowed WifiManager now returns this DhcpInfo, and ApiUrls reads the gateway from
        // it.
        shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        assertEquals("192.168.1.1", ApiUrls.getHost(app()));
        assertEquals("192.168.1.15", ApiUrls2.getHost());
    }

    // family A: a session opens; a camera held by another phone answers 701, reported as -3
    @Test
    public void textFamilySessionAndRefusal() throws Exception {
        // The server is stopped in the finally block, even when an assertion fails.
        DashCamServer camera = DashCamServer.start(DashCamServer.Family.TEXT);
        try {
            Outcome outcome = new Outcome();
            new SessionRequest(app(), outcome).execute();
            assertEquals("ok", outcome.await());
            assertTrue(camera.sessionOpen);
            // The first session stays open on the camera; from now on the camera acts as held by
            // another phone.
            camera.otherPhone = true;
            new SessionRequest(app(), outcome).execute();
            assertEquals("-3", outcome.await());
        } finally {
            camera.stop();
        }
    }

    // family B: keep-alive on; another phone's camera answers ResultCode -6677, reported as -3
    @Test
    public void hisiFamilyKeepAliveAndRefusal() throws Exception {
        DashCamServer camera = DashCamServer.start(DashCamServer.Family.HISI);
        try {
            Outcome outcome = new Outcome();
            // The HISI family is reached through CameraRequest rather than SessionRequest. The
            // reply is awaited and asserted the same way.
            new CameraRequest(app(), outcome).requestAddressOn();
            assertEquals("ok", outcome.await());
            assertTrue(camera.sessionOpen);
            camera.otherPhone = true;
            new CameraRequest(app(), outcome).requestAddressOn();
            assertEquals("-3", outcome.await());
        } finally {
            camera.stop();
        }
    }
}
