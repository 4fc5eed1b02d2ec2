/*
 * Receives device-change notifications from the native library through JNA and forwards them to
 * the controller it was built with. Each notification is logged, then its raw event code goes to
 * waitForDevice, which starts or ends the USB-removal watchdog.
 */
package com.prinotro;

import com.sun.jna.Callback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WinDeviceChangeCallback implements Callback {
    private static final Logger LOGGER = LoggerFactory.getLogger(WinDeviceChangeCallback.class);

    private final PrinoTroLibCtrl ctrl;

    WinDeviceChangeCallback(PrinoTroLibCtrl ctrl) {
        this.ctrl = ctrl;
    }

    /**
     * JNA dispatches a callback to its single public method, so nothing in Java calls this
     * directly.
     */
    @SuppressWarnings("unused")
    public void invoke(WinDeviceChangeNotify.ByReference deviceChangeNotify) {
        LOGGER.info("DeviceChangeCallback ---->");
        LOGGER.info("---- Operation ID: {}", deviceChangeNotify.OperationID);
        try {
            // An event code outside the enum only loses its name in the log. The catch lets the
            // raw code still reach waitForDevice.
            LOGGER.info("     Event: {}",
                    Globals.MxDeviceChangeEvents.values()[deviceChangeNotify.Event]);
        } catch (ArrayIndexOutOfBoundsException e) {
            LOGGER.error("Could not map to MxDeviceChangeEvents.", e);
        }
        LOGGER.info("     Hub Index: {}", deviceChangeNotify.HubIndex);
        LOGGER.info("     Port Index: {} ----", deviceChangeNotify.PortIndex);

        ctrl.waitForDevice(deviceChangeNotify.Event);
    }
}
