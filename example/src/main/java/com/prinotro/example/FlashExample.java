/*
 * Initializes and starts a controller operation from a file path and list name, polls its status
 * every 50 ms while running, prints progress only when it changes, then reports completion or the
 * error string.
 */
package com.prinotro.example;

import com.prinotro.MfgLibError;
import com.prinotro.PrinoTroLibCtrl;

public class FlashExample {
    private static final long POLL_MILLISECONDS = 50;

    public static void main(String[] args) throws InterruptedException {
        if (args.length != 2) {
            System.err.println("Usage: FlashExample <ucl file> <list name>");
            return;
        }
        PrinoTroLibCtrl ctrl = new PrinoTroLibCtrl();
        MfgLibError error = ctrl.initializeOperation(args[0], args[1]);
        // The operation is started only if initialization succeeded; otherwise the initialization
        // error reaches the failure check below.
        if (error.isSuccess()) {
            error = ctrl.startOperation();
        }
        if (error.isError()) {
            System.out.println("Failed: " + error);
            return;
        }

        String shown = "";
        while (ctrl.getOperationStatus() == PrinoTroLibCtrl.STATUS_EXECUTE_RUNNING) {
            String line = String.format("%3d%%  command %3d%%  %s",
                    ctrl.getProgress(), ctrl.getIntermediateProgress(), ctrl.getInfoText());
            // Printing only changed lines keeps the 50 ms polling from repeating identical output.
            if (!line.equals(shown)) {
                System.out.println(line);
                shown = line;
            }
            Thread.sleep(POLL_MILLISECONDS);
        }
        if (ctrl.getOperationStatus() == PrinoTroLibCtrl.STATUS_EXECUTE_COMPLETE) {
            System.out.println("COMPLETE " + ctrl.getProgress() + "%");
        } else {
            System.out.println("ERROR: " + ctrl.getErrorString());
        }
        // Reached after both completion and error, but not after the early failure return.
        ctrl.stopOperation(-1);
    }
}
