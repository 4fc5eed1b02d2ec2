/*
 * Maps one native operation-information record onto a JNA Structure; such records are reached
 * through the pointer field of WinOperationsInformation. getFieldOrder fixes the native field
 * order, and the two char arrays are fixed-length wide-character buffers, so their lengths belong
 * to the layout.
 */
package com.prinotro;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class WinOperationInformation extends Structure {
        public int OperationID;
        public boolean bConnected;
        public char[]  HubName = new char[Globals.MAX_CHAR_NUMBERS];
        public int HubIndex;
        public int PortIndex;
        public char[]  DeviceDesc = new char[Globals.MAX_CHAR_NUMBERS];
        public int ConnectedDeviceState;

        public WinOperationInformation() {
                super();
        }

        @Override
        protected List<String> getFieldOrder() {
                return Arrays.asList("OperationID", "bConnected", "HubName", "HubIndex", "PortIndex", "DeviceDesc", "ConnectedDeviceState");
        }
 
        public WinOperationInformation(final int OperationID, final boolean bConnected, final char[] HubName, final int HubIndex, final int PortIndex, final char[] DeviceDesc, final int ConnectedDeviceState) {
                super();
                this.OperationID = OperationID;
                this.bConnected = bConnected;
                // Both arrays are checked against the preset buffer lengths before assignment,
                // since another length would change the structure size; the checks run in field
                // order, so a wrong HubName throws before DeviceDesc is examined.
                if ((HubName.length != this.HubName.length))
                        throw new IllegalArgumentException("Wrong array size !");
                this.HubName = HubName;
                this.HubIndex = HubIndex;
                this.PortIndex = PortIndex;
                if ((DeviceDesc.length != this.DeviceDesc.length))
                        throw new IllegalArgumentException("Wrong array size !");
                this.DeviceDesc = DeviceDesc;
                this.ConnectedDeviceState = ConnectedDeviceState;
        }
 

 
        public static class ByReference extends WinOperationInformation implements Structure.ByReference {
                
        };

        public static class ByValue extends WinOperationInformation implements Structure.ByValue {
                
        };
}
