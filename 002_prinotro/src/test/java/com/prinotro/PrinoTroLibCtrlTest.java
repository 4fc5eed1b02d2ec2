/*
 * Runs PrinoTroLibCtrl end to end through FlashFixture. Cases cover two runs of different lengths
 * on one controller, and failures from a missing UCL file, a missing logs folder, an unknown list
 * name and a command whose file is absent. Further cases cover a reboot that drops the device and
 * a repeated initialization. Each test calls initializeOperation, then startOperation, then
 * waitWhileRunning until the status settles, then stopOperation. Results are checked through
 * status codes, progress, the error string and the log text. makeHome builds a fresh fixture
 * before every test.
 */
package com.prinotro;

import static com.prinotro.FlashFixture.BOOTSTRAP;
import static com.prinotro.FlashFixture.UPDATER;
import static com.prinotro.FlashFixture.waitWhileRunning;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PrinoTroLibCtrlTest {
    @TempDir
    Path home;

    private FlashFixture fixture;
    private final PrinoTroLibCtrl ctrl = new PrinoTroLibCtrl();

    @BeforeEach
    void makeHome() throws IOException {
        fixture = new FlashFixture(home);
    }

    @Test
    void flashRunsToCompleteAgainOnTheSameController() throws Exception {
        assertEquals(MfgLibError.MFGLIB_ERROR_SUCCESS, ctrl.initializeOperation(fixture.ucl("Update", BOOTSTRAP + UPDATER), "Update"));
        assertEquals(MfgLibError.MFGLIB_ERROR_SUCCESS, ctrl.startOperation());
        assertEquals(PrinoTroLibCtrl.STATUS_EXECUTE_COMPLETE, waitWhileRunning(ctrl));
        assertEquals(100, ctrl.getProgress());
        assertTrue(fixture.log().contains("Sending rootfs"));
        ctrl.stopOperation(-1);

        // This list has two BootStrap commands and one Updater command instead of three and three.
        // Progress must still reach exactly 100 with the new counts on the same controller.
        String otherPhaseCounts = "<CMD state=\"BootStrap\" type=\"boot\" file=\"u-boot.imx\">Loading U-boot</CMD>"
                + "<CMD state=\"BootStrap\" type=\"jump\">Jumping to OS image</CMD>"
                + "<CMD state=\"Updater\" type=\"push\" body=\"$ sync\">Syncing</CMD>";
        assertEquals(MfgLibError.MFGLIB_ERROR_SUCCESS, ctrl.initializeOperation(fixture.ucl("Short", otherPhaseCounts), "Short"));
        assertEquals(MfgLibError.MFGLIB_ERROR_SUCCESS, ctrl.startOperation());
        assertEquals(PrinoTroLibCtrl.STATUS_EXECUTE_COMPLETE, waitWhileRunning(ctrl));
        assertEquals(100, ctrl.getProgress());
        ctrl.stopOperation(-1);
    }

    @Test
    void missingUclFileIsAnError() {
        // The missing file is reported by initializeOperation itself, not at start, and the status
        // also becomes error.
        assertEquals(MfgLibError.MFGLIB_ERROR_FILE_NOT_EXIST, ctrl.initializeOperation(home.resolve("none.xml").toString(), "Update"));
        assertEquals(PrinoTroLibCtrl.STATUS_EXECUTE_ERROR, ctrl.getOperationStatus());
    }

    @Test
    void failedStartCleansUpForTheNextRun() throws Exception {
        String ucl = fixture.ucl("Update", BOOTSTRAP + UPDATER);
        // Deleting the logs folder after the UCL is written lets initialization succeed but makes
        // opening the log fail in startOperation.
        Files.delete(home.resolve("logs"));
        assertEquals(MfgLibError.MFGLIB_ERROR_SUCCESS, ctrl.initializeOperation(ucl, "Update"));
        assertEquals(MfgLibError.MFGLIB_ERROR_LOG_FILE_OPEN_FAILED, ctrl.startOperation());
        assertEquals(PrinoTroLibCtrl.STATUS_EXECUTE_ERROR, ctrl.getOperationStatus());

        Files.createDirectories(home.resolve("logs"));
        // An unknown list name passes initializeOperation and is only rejected by startOperation,
        // when the UCL is searched for a matching LIST.
        assertEquals(MfgLibError.MFGLIB_ERROR_SUCCESS, ctrl.initializeOperation(ucl, "Unknown"));
        assertEquals(MfgLibError.MFGLIB_ERROR_XML_NO_MATCHED_LIST, ctrl.startOperation());
        assertEquals(PrinoTroLibCtrl.STATUS_EXECUTE_ERROR, ctrl.getOperationStatus());

        // A third run on the same controller must start cleanly, so neither failed start may leave
        // state that blocks it.
        assertEquals(MfgLibError.MFGLIB_ERROR_SUCCESS, ctrl.initializeOperation(ucl, "Update"));
        assertEquals(MfgLibError.MFGLIB_ERROR_SUCCESS, ctrl.startOperation());
        ctrl.stopOperation(-1);
    }

    @Test
    void commandWithMissingFileFailsAfterThreeAttempts() throws Exception {
        // Only this first command names a file the fixture never writes.
        String commands = "<CMD state=\"BootStrap\" type=\"boot\" file=\"missing.imx\">Loading U-boot</CMD>" + UPDATER;
        assertEquals(MfgLibError.MFGLIB_ERROR_SUCCESS, ctrl.initializeOperation(fixture.ucl("Update", commands), "Update"));
        assertEquals(MfgLibError.MFGLIB_ERROR_SUCCESS, ctrl.startOperation());
        assertEquals(PrinoTroLibCtrl.STATUS_EXECUTE_ERROR, waitWhileRunning(ctrl));
        // split with limit -1 keeps trailing empty pieces, so k occurrences of the text give k+1
        // pieces. Three failed attempts therefore give 4 pieces and a count of 3.
        assertEquals(3, fixture.log().split("result: status 2", -1).length - 1);
        // The error string must name the failing command by its text.
        assertTrue(ctrl.getErrorString().contains("Loading U-boot"));
        ctrl.stopOperation(-1);
    }

    @Test
    void rebootLosesTheUsbConnection() throws Exception {
        // A '$ reboot' push sits between the bootstrap and the update commands.
        String commands = BOOTSTRAP + "<CMD state=\"Updater\" type=\"push\" body=\"$ reboot\">Rebooting</CMD>" + UPDATER;
        assertEquals(MfgLibError.MFGLIB_ERROR_SUCCESS, ctrl.initializeOperation(fixture.ucl("Update", commands), "Update"));
        long start = System.currentTimeMillis();
        assertEquals(MfgLibError.MFGLIB_ERROR_SUCCESS, ctrl.startOperation());
        assertEquals(PrinoTroLibCtrl.STATUS_EXECUTE_ERROR, waitWhileRunning(ctrl));
        // The run must take at least 5000 ms before it ends in error, and progress must stay below
        // 100.
        assertTrue(System.currentTimeMillis() - start >= 5000);
        assertTrue(ctrl.getProgress() < 100);
        ctrl.stopOperation(-1);
    }

    @Test
    void secondInitializeGoesOnWhileTheLibraryIsInitialized() throws Exception {
        String ucl = fixture.ucl("Update", BOOTSTRAP + UPDATER);
        assertEquals(MfgLibError.MFGLIB_ERROR_SUCCESS, ctrl.initializeOperation(ucl, "Update"));
        // Here a second initializeOperation on an initialized controller returns success, and the
        // following start still runs to completion.
        assertEquals(MfgLibError.MFGLIB_ERROR_SUCCESS, ctrl.initializeOperation(ucl, "Update"));
        assertEquals(MfgLibError.MFGLIB_ERROR_SUCCESS, ctrl.startOperation());
        assertEquals(PrinoTroLibCtrl.STATUS_EXECUTE_COMPLETE, waitWhileRunning(ctrl));
        ctrl.stopOperation(-1);
    }
}
