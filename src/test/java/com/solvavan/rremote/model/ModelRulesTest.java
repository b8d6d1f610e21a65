/*
 * Checks two rules. DeviceType.valueFromModelNumber maps known model numbers to types and anything
 * else, null included, to ROKU_2_UNKOWN. ValidatorUtils.validateIPString accepts only four
 * dot-separated numbers from 0 to 255.
 */
package com.solvavan.rremote.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solvavan.rremote.utils.ValidatorUtils;

import org.junit.Test;

public class ModelRulesTest {

    @Test
    public void modelNumbersMapToDeviceTypes() {
        assertEquals(DeviceType.ROKU_3, DeviceType.valueFromModelNumber("4200X"));
        assertEquals(DeviceType.ROKU_STICK, DeviceType.valueFromModelNumber("3400X"));
        assertEquals(DeviceType.ROKU_2_UNKOWN, DeviceType.valueFromModelNumber("9999X"));
        assertEquals(DeviceType.ROKU_2_UNKOWN, DeviceType.valueFromModelNumber(null));
        // Device.getDeviceType derives the type from the stored model number, here turning 3050X
        // into the type whose model code is XD.
        Device device = new Device();
        device.setModelNumber("3050X");
        assertEquals("XD", device.getDeviceType().getModelCode());
    }

    @Test
    public void onlyDottedIpv4AddressesAreValid() {
        assertTrue(ValidatorUtils.validateIPString("127.0.0.1"));
        assertTrue(ValidatorUtils.validateIPString("255.255.255.0"));
        String[] invalid = {null, "", "256.1.1.1", "1.2.3", "1.2.3.4.5", "roku.local", "1.2.3.", "a.b.c.d", "-1.2.3.4"};
        for (String address : invalid) {
            assertFalse(address, ValidatorUtils.validateIPString(address));
        }
    }
}
