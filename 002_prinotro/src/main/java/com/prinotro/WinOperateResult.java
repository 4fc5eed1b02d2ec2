/*
 * Maps a native result record onto a JNA Structure so native code can report one command's status
 * and progress to Java, as the argument of WinProgressUpdateCallback. getFieldOrder fixes the
 * native memory layout, and the nested ByReference and ByValue subclasses make JNA pass the record
 * as a pointer or by value.
 */
package com.prinotro;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class WinOperateResult extends Structure {
        public int OperationID;
        /**
         * JNA maps each Java char to a native wchar_t, so this is an inline wide-character buffer
         * whose length is part of the layout.
         */
        public char[]  cmdInfo = new char[Globals.MAX_CHAR_NUMBERS];
        public int cmdIndex;
        public int cmdStatus;
        public boolean bProgressWithinCommand;
        public int DoneWithinCommand;
        public int TotalWithinCommand;
        public int CurrentPhaseIndex;

        public WinOperateResult() {
                super();
        }

        @Override
        protected List<String> getFieldOrder() {
                return Arrays.asList("OperationID", "cmdInfo", "cmdIndex", "cmdStatus", "bProgressWithinCommand", "DoneWithinCommand", "TotalWithinCommand", "CurrentPhaseIndex");
        }
 
        public WinOperateResult(final int OperationID, final char[] cmdInfo, final int cmdIndex, final int cmdStatus, final boolean bProgressWithinCommand, final int DoneWithinCommand, final int TotalWithinCommand, final int CurrentPhaseIndex) {
                super();
                this.OperationID = OperationID;
                // Only an array of exactly the preset length is accepted, because any other length
                // would change the structure size.
                if ((cmdInfo.length != this.cmdInfo.length))
                        throw new IllegalArgumentException("Wrong array size !");
                this.cmdInfo = cmdInfo;
                this.cmdIndex = cmdIndex;
                this.cmdStatus = cmdStatus;
                this.bProgressWithinCommand = bProgressWithinCommand;
                this.DoneWithinCommand = DoneWithinCommand;
                this.TotalWithinCommand = TotalWithinCommand;
                this.CurrentPhaseIndex = CurrentPhaseIndex;
        }
 
        /**
         * Views the record in existing native memory at peer instead of allocating new memory.
         */
        public WinOperateResult(Pointer peer) {
                super(peer);
        }

        public static class ByReference extends WinOperateResult implements Structure.ByReference {
                
        };

        public static class ByValue extends WinOperateResult implements Structure.ByValue {
                
        };
}
