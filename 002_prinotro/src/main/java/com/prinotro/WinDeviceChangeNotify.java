/*
 * Maps the native device-change notification record field by field so JNA can read it from native
 * memory. The field order and the fixed array sizes from Globals define its layout. The
 * constructors build it empty, from values, or over an existing pointer. The nested ByReference
 * and ByValue types choose pointer or value passing.
 */
package com.prinotro;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class WinDeviceChangeNotify extends Structure {
    public int OperationID;
    public byte Hub[] = new byte[Globals.MAX_CHAR_NUMBERS];
    public int HubIndex;
    public int PortIndex;
    public int Event;
    public byte DeviceDesc[] = new byte[Globals.MAX_CHAR_NUMBERS];
    public byte DriverLetter;

    public WinDeviceChangeNotify() {
        super();
    }

    /**
     * JNA lays fields out in exactly this order and by these exact names, so the list must match
     * the native record and name every field.
     */
    @Override
    protected List<String> getFieldOrder() {
        return Arrays.asList("OperationID", "Hub", "HubIndex", "PortIndex", "Event", "DeviceDesc", "DriverLetter");
    }

    /**
     * Arrays must keep MAX_CHAR_NUMBERS bytes because the structure's size was computed from the
     * initial arrays.
     */
    public WinDeviceChangeNotify(int OperationID, byte Hub[], int HubIndex, int PortIndex, int Event,
                                 byte DeviceDesc[], byte DriverLetter) {
        super();
        this.OperationID = OperationID;
        if (Hub.length != this.Hub.length)
            throw new IllegalArgumentException("Wrong array size !");
        this.Hub = Hub;
        this.HubIndex = HubIndex;
        this.PortIndex = PortIndex;
        this.Event = Event;
        if (DeviceDesc.length != this.DeviceDesc.length)
            throw new IllegalArgumentException("Wrong array size !");
        this.DeviceDesc = DeviceDesc;
        this.DriverLetter = DriverLetter;
    }

    /**
     * Maps this structure onto the existing memory at peer instead of allocating its own.
     */
    public WinDeviceChangeNotify(Pointer peer) {
        super(peer);
    }

    /**
     * Passed as a pointer. The callback's invoke receives this form.
     */
    public static class ByReference extends WinDeviceChangeNotify implements Structure.ByReference {
    }

    /**
     * Passed by value as a copy of the whole record.
     */
    public static class ByValue extends WinDeviceChangeNotify implements Structure.ByValue {
    }
}
