/*
 * Maps one native phase-information record, a fixed wide-character name buffer followed by four
 * ints, onto a JNA Structure; these records are reached through the pointer in
 * WinPhasesInformation.
 */
package com.prinotro;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class WinPhaseInformation extends Structure {
        public char[]  szName = new char[Globals.MAX_CHAR_NUMBERS];
        public int index;
        public int uiVid;
        public int uiPid;
        public int uiPhaseCommandNumbers;

        public WinPhaseInformation() {
                super();
        }

        @Override
        protected List<String> getFieldOrder() {
                // The names must match the public fields exactly, and their order sets the native
                // memory layout; reordering them shifts every offset.
                return Arrays.asList("szName", "index", "uiVid", "uiPid", "uiPhaseCommandNumbers");
        }
 
        public WinPhaseInformation(final char[] szName, final int index, final int uiVid, final int uiPid, final int uiPhaseCommandNumbers) {
                super();
                // Only a name array of the preset length is accepted, since another length would
                // change the structure size.
                if ((szName.length != this.szName.length))
                        throw new IllegalArgumentException("Wrong array size !");
                this.szName = szName;
                this.index = index;
                this.uiVid = uiVid;
                this.uiPid = uiPid;
                this.uiPhaseCommandNumbers = uiPhaseCommandNumbers;
        }
 
 
        public static class ByReference extends WinPhaseInformation implements Structure.ByReference {
                
        };

        public static class ByValue extends WinPhaseInformation implements Structure.ByValue {
                
        };
}
