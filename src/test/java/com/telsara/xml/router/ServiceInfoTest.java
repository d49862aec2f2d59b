package com.telsara.xml.router;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Root names of the registered services, which the registry keeps under their owning product.
 */
public class ServiceInfoTest {

    @Test
    public void registeredRootIsAvailable() {
        assertTrue(ServiceInfo.isAvailable("AppParamsRequest"));
        assertTrue(ServiceInfo.isAvailable("AppParamsResponse"));
        assertFalse(ServiceInfo.isAvailable("NoSuchRequest"));
    }
}
