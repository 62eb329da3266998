package com.zennolor.audioconnect.manager;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The connection service (ServiceManager) as the system starts it, on API 35. */
@RunWith(RobolectricTestRunner.class)
public class ServiceManagerTest {
    /** Without the search flag the service may not enter the foreground for location, so it ends itself. */
    @Test
    public void withoutSearchTheServiceStopsItself() {
        ServiceManager service = Robolectric.buildService(ServiceManager.class).create().startCommand(0, 1).get();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
