/*
 * Tests PrinoTroLibCtrl in a temporary DART2 home that FlashFixture fills with image files and a
 * UCL list. A full boot-and-update list must reach STATUS_EXECUTE_COMPLETE with progress 100. A
 * second initializeOperation before any start must be refused with
 * MFGLIB_ERROR_ALREADY_INITIALIZED. JUnit makes a new instance per test method, so each test gets
 * its own controller and directory.
 */
package com.prinotro;

import static com.prinotro.FlashFixture.BOOTSTRAP;
import static com.prinotro.FlashFixture.UPDATER;
import static com.prinotro.FlashFixture.waitWhileRunning;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PrinoTroLibCtrl001Test {
    @TempDir
    Path home;

    private final PrinoTroLibCtrl ctrl = new PrinoTroLibCtrl();

    @Test
    void flashRunsToComplete() throws Exception {
        String ucl = new FlashFixture(home).ucl("Update", BOOTSTRAP + UPDATER);
        assertEquals(MfgLibError.MFGLIB_ERROR_SUCCESS, ctrl.initializeOperation(ucl, "Update"));
        assertEquals(MfgLibError.MFGLIB_ERROR_SUCCESS, ctrl.startOperation());
        // waitWhileRunning gives up after 20 s and returns the current status, so a hung run fails
        // this assertion instead of blocking the test.
        assertEquals(PrinoTroLibCtrl.STATUS_EXECUTE_COMPLETE, waitWhileRunning(ctrl));
        assertEquals(100, ctrl.getProgress());
        ctrl.stopOperation(-1);
    }

    @Test
    void secondInitializeIsRefusedWhileTheLibraryIsInitialized() throws Exception {
        String ucl = new FlashFixture(home).ucl("Update", BOOTSTRAP + UPDATER);
        assertEquals(MfgLibError.MFGLIB_ERROR_SUCCESS, ctrl.initializeOperation(ucl, "Update"));
        assertEquals(MfgLibError.MFGLIB_ERROR_ALREADY_INITIALIZED, ctrl.initializeOperation(ucl, "Update"));
        // The refused call also moves the status to error, even though the first initialization
        // succeeded.
        assertEquals(PrinoTroLibCtrl.STATUS_EXECUTE_ERROR, ctrl.getOperationStatus());
    }
}
