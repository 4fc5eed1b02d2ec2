/*
 * Maps a native header record, an int followed by a pointer to WinPhaseInformation data;
 * WinPrinoTroLib.getPhaseInformation passes it by reference to MfgLib_GetPhaseInformation.
 */
package com.prinotro;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class WinPhasesInformation extends Structure {
        public int PhaseInfoNumbers;
        /**
         * JNA lays out this ByReference field as a native pointer, so no phase record is embedded
         * here.
         */
        public WinPhaseInformation.ByReference pPhaseInfo;

        public WinPhasesInformation() {
                super();
        }

        @Override
        protected List<String> getFieldOrder() {
                return Arrays.asList("PhaseInfoNumbers", "pPhaseInfo");
        }
 
        public WinPhasesInformation(final int PhaseInfoNumbers, final WinPhaseInformation.ByReference pPhaseInfo) {
                super();
                this.PhaseInfoNumbers = PhaseInfoNumbers;
                this.pPhaseInfo = pPhaseInfo;
        }
 
 
        public static class ByReference extends WinPhasesInformation implements Structure.ByReference {
                
        };

        public static class ByValue extends WinPhasesInformation implements Structure.ByValue {
                
        };
}
