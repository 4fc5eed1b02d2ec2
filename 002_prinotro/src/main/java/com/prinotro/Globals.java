/*
 * Groups the integer codes and size limits shared by the controller and the native structure
 * mappings. Each enum pairs a constant with a fixed int that getValue returns.
 */
package com.prinotro;

public class Globals {

    public enum MxDeviceState {
        MX_BOOTSTRAP(0),
        MX_UPDATER(1),
        MX_DISCONNECTED(2);

        private final int value;

        MxDeviceState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Codes run 0 to 5 in declaration order, so each ordinal equals its code.
     * WinDeviceChangeCallback relies on that when it indexes values() with the raw event number.
     */
    public enum MxDeviceChangeEvents {
        MX_DEVICE_ARRIVAL_EVT(0),
        MX_VOLUME_ARRIVAL_EVT(1),
        MX_DEVICE_REMOVAL_EVT(2),
        MX_VOLUME_REMOVAL_EVT(3),
        MX_HUB_ARRIVAL_EVT(4),
        MX_HUB_REMOVAL_EVT(5);

        private final int value;

        MxDeviceChangeEvents(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum CallbackType {
        DEVICE_CHANGE(0),
        OPERATE_RESULT(1);

        private final int value;

        CallbackType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum MxDeviceType {
        DEV_HID_MX6Q(0),
        DEV_HID_MX6D(1),
        DEV_HID_MX6SL(2),
        DEV_MSC_UPDATER(3),
        DEV_UNKNOWN(4);

        private final int value;

        MxDeviceType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    static final int MAX_PATH = 260;
    /**
     * Length of the Hub and DeviceDesc byte arrays in WinDeviceChangeNotify. Its field-by-field
     * constructor rejects arrays of any other length.
     */
    static final int MAX_CHAR_NUMBERS = 260;
}
