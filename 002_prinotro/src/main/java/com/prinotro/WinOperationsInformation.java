/*
 * Maps a native header record, an int followed by a pointer to WinOperationInformation data;
 * WinPrinoTroLib.getOperationInformation passes it by reference to MfgLib_GetOperationInformation.
 */
package com.prinotro;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class WinOperationsInformation extends Structure {
        public int OperationInfoNumbers;
        /**
         * JNA lays out a ByReference structure field as a native pointer, not an inline copy, so
         * this record stays two fields wide.
         */
        public WinOperationInformation.ByReference pOperationInfo;

        public WinOperationsInformation() {
                super();
        }

        @Override
        protected List<String> getFieldOrder() {
                return Arrays.asList("OperationInfoNumbers", "pOperationInfo");
        }
 
        public WinOperationsInformation(final int OperationInfoNumbers, final WinOperationInformation.ByReference pOperationInfo) {
                super();
                this.OperationInfoNumbers = OperationInfoNumbers;
                this.pOperationInfo = pOperationInfo;
        }
 
 
        public static class ByReference extends WinOperationsInformation implements Structure.ByReference {
                
        };

        public static class ByValue extends WinOperationsInformation implements Structure.ByValue {
                
        };
}
