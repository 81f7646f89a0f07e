package com.mibetro.dashcam;

import static com.mibetro.dashcam.DashCamDevicesTest.app;

import com.mibetro.dashcam.ui.filter.CameraSniffer;

import org.junit.After;
import org.junit.Before;

import standin.cloud.CloudServer;
import standin.dashcam.DashCamServer;

/** A cloud stand-in for each test, and the camera it starts; both stopped after it. */
public abstract class DashCamTest {
    CloudServer cloud;
    DashCamServer camera;

    @Before
    public void startCloud() throws Exception {
        cloud = CloudServer.start(18080);
        DashCamDevicesTest.cloud = cloud;
    }

    @After
    public void stop() throws Throwable {
        cloud.stop();
        if (camera != null) camera.stop();
        // the live view's UDP listener outlives the test's activities
        CameraSniffer.getInstance(app()).release();
    }
}
