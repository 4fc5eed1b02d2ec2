/*
 * Drives one flashing operation through WinPrinoTroLib. initializeOperation prepares the library
 * instance, profile, list and UCL file. startOperation then opens a log, reads the operation ID,
 * command and phase counts, registers the two callbacks and starts the operation. The callbacks
 * report back through setProgress, setCommandRunning, setErrorOccurred and waitForDevice, which
 * update the status and progress fields that callers poll through the getters. Teardown is staged:
 * each failing step passes a level to stopOperation or uninitializeOperation so that only the
 * steps already done are undone.
 */
package com.prinotro;

import com.gigatronik.beds.settings.SettingsProxy;

import java.io.File;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PrinoTroLibCtrl {
    private static final Logger LOGGER = LoggerFactory.getLogger(PrinoTroLibCtrl.class);

    private static final int PERCENT_100 = 100;
    /**
     * A run enters RUNNING when initialization begins. It ends in COMPLETE from setProgress, or in
     * ERROR from a failed step, exhausted retries or the USB watchdog.
     */
    public static final int STATUS_EXECUTE_COMPLETE = 1;
    static final int STATUS_EXECUTE_ERROR = 2;
    public static final int STATUS_EXECUTE_RUNNING = 3;
    private static final String LOGS_FOLDER_NAME = "logs";
    private static final String LOG_FILE_NAME_FILE_EXTENSION = ".log";
    private static final String LOG_FILE_NAME_FORMATTER_DATE = "yyyy-MM-dd";
    public static final String LOG_FILE_NAME_PREFIX = "PrinoTro_Log_";
    /**
     * Read from the native operation information in startOperation and used to start and stop that
     * same operation.
     */
    private int operationId = 0;
    private WinPrinoTroLib winPrinoTroLib;
    /**
     * Kept as fields so stopOperation can unregister the same instances and they stay reachable
     * while native code may call them. JNA frees a callback's native stub once its Java object is
     * collected.
     */
    private WinProgressUpdateCallback winProgressUpdateCallback = null;
    private WinDeviceChangeCallback winDeviceChangeCallback = null;
    private int status;
    private int totalPhases;
    /**
     * Output holder filled by getTotalCommandNumbers. It is the denominator for the overall
     * progress.
     */
    private AtomicInteger totalCommands = new AtomicInteger();
    private int progress;
    /**
     * Progress of the single running command, written by setCommandRunning and read under the same
     * lock.
     */
    private boolean intermediateProgress;
    private int intermediateDone;
    private int intermediateTotal;
    private String info;
    /**
     * Errors counted since startOperation. Reaching maxRetries (3) turns the status into ERROR.
     */
    private int retries;
    private int maxRetries;
    private String errorString;
    /**
     * Command count per phase, indexed by phase number in the order the native library reported
     * them.
     */
    private final List<Integer> phasesInformation = new LinkedList<>();
    /**
     * Starts as an unstarted thread so isAlive() is false before the first watchdog.
     */
    private Thread timeout = new Thread();
    /**
     * Last device event. The watchdog loop exits as soon as this changes.
     */
    private int event;


    public PrinoTroLibCtrl() {
        maxRetries = 3;
        winPrinoTroLib = new WinPrinoTroLib();
    }

    public MfgLibError initializeOperation(String uclFile, String listName) {
        status = STATUS_EXECUTE_RUNNING;

        MfgLibError error = winPrinoTroLib.initialize();
        // An already-initialized library counts as success, so a repeated call reuses it instead
        // of failing.
        if (error.isError()  && error != MfgLibError.MFGLIB_ERROR_ALREADY_INITIALIZED ){
            uninitializeOperation(0);
            status = STATUS_EXECUTE_ERROR;
            return error;
        }

        // No handle exists yet, so level 1 only uninitializes the library.
        error = winPrinoTroLib.createInstanceHandle();
        if (error.isError()){
            uninitializeOperation(1);
            status = STATUS_EXECUTE_ERROR;
            return error;
        }
        // From here on a handle exists, so failures use level -1, which destroys it before
        // uninitializing.
        error = winPrinoTroLib.setProfileName("MX6DL_Linux_Update");
        if (error.isError()){
            uninitializeOperation(-1);
            status = STATUS_EXECUTE_ERROR;
            return error;
        }

        error = winPrinoTroLib.setListName(listName);
        if (error.isError()){
            uninitializeOperation(-1);
            status = STATUS_EXECUTE_ERROR;
            return error;
        }


        error = winPrinoTroLib.setUclFile(uclFile);
        if (error.isError()){
            uninitializeOperation(-1);
            status = STATUS_EXECUTE_ERROR;
            return error;
        }

        // The last step falls through to the shared return, so its error or success is returned
        // either way and status stays RUNNING on success.
        error = winPrinoTroLib.setMaxBoardNumber(1);
        if (error.isError()){
            uninitializeOperation(-1);
            status = STATUS_EXECUTE_ERROR;
        }
        return error;
    }

    /**
     * Levels -1 and 2 destroy the instance handle first. Every level then uninitializes the
     * library, even when destroying failed. Returns true only if each attempted call succeeded.
     */
    private boolean uninitializeOperation(int level) {
        boolean success = true;
        if (level==-1 || level==2){
            MfgLibError error = winPrinoTroLib.destroyInstanceHandle();
            success = error.isSuccess();
        }

        MfgLibError error = winPrinoTroLib.uninitialize();

        return success && error.isSuccess();
    }

    public MfgLibError startOperation() {
        // Resets every per-run counter so a second run starts from zero.
        totalPhases = 0;
        totalCommands.set(0);
        progress = 0;
        intermediateProgress = false;
        intermediateDone = 0;
        intermediateTotal = 0;
        info = "";

        retries = 0;
        phasesInformation.clear();

        // The log goes to <home>/logs/PrinoTro_Log_<yyyy-MM-dd>.log, so every run on the same day
        // uses the same file name.
        String logFile = SettingsProxy.getInstance().getDart2HomePath().getAbsolutePath() + File.separator +
                LOGS_FOLDER_NAME + File.separator + getLogfileName();
        LOGGER.info("Logging path: {}", logFile);

        MfgLibError error = winPrinoTroLib.initializeOperationWithLog(logFile);
        if (error.isError()){
            // Level 0: the native operation never opened, so only the handle and library are
            // released.
            stopOperation(0);
            status = STATUS_EXECUTE_ERROR;
            return error;
        }

        // pOperationInfo is preallocated for the native call to fill. clear() zeroes the structure
        // once the ID is copied out, on both paths.
        WinOperationsInformation.ByReference pOpsInformationRef = new WinOperationsInformation.ByReference();
        pOpsInformationRef.pOperationInfo = new WinOperationInformation.ByReference();
        error = winPrinoTroLib.getOperationInformation(pOpsInformationRef);
        if (error.isError()){
            stopOperation(1);
            status = STATUS_EXECUTE_ERROR;
            pOpsInformationRef.clear();
            return error;
        }
        operationId = pOpsInformationRef.pOperationInfo.OperationID;
        pOpsInformationRef.clear();

        error = winPrinoTroLib.getTotalCommandNumbers(totalCommands);
        if (error.isError()){
            stopOperation(1);
            status = STATUS_EXECUTE_ERROR;
            return error;
        } else
            LOGGER.info("Total number of commands: {}", totalCommands);

        // The device callback is registered first. Its failure uses level 1 (nothing registered
        // yet), while a progress-callback failure uses level 2, which unregisters the device
        // callback.
        winDeviceChangeCallback = new WinDeviceChangeCallback(this);
        error = winPrinoTroLib.registerCallbackFunction(Globals.CallbackType.DEVICE_CHANGE, winDeviceChangeCallback);
        if (error.isError()){
            stopOperation(1);
            status = STATUS_EXECUTE_ERROR;
            return error;
        }

        winProgressUpdateCallback = new WinProgressUpdateCallback(this);
        error = winPrinoTroLib.registerCallbackFunction(Globals.CallbackType.OPERATE_RESULT, winProgressUpdateCallback);
        if (error.isError()){
            stopOperation(2);
            status = STATUS_EXECUTE_ERROR;
            return error;
        }

        WinPhasesInformation.ByReference pPhaInformationRef = new WinPhasesInformation.ByReference();
        pPhaInformationRef.pPhaseInfo = new WinPhaseInformation.ByReference();
        // Sizes pPhaseInfo's backing memory as two contiguous entries before the native call fills
        // them.
        pPhaInformationRef.pPhaseInfo.toArray(2);
        error = winPrinoTroLib.getPhaseInformation(pPhaInformationRef);
        if (error.isError()){
            stopOperation(3);
            status = STATUS_EXECUTE_ERROR;
            pPhaInformationRef.clear();
            return error;
        }

        // PhaseInfoNumbers sets how many entries are read back. Each entry's command count is
        // appended in phase order for setProgress.
        totalPhases = pPhaInformationRef.PhaseInfoNumbers;
        WinPhaseInformation.ByReference[] pInfos =
                (WinPhaseInformation.ByReference[]) pPhaInformationRef.pPhaseInfo.toArray(pPhaInformationRef.PhaseInfoNumbers);

        for (WinPhaseInformation.ByReference info : pInfos) {
            LOGGER.info("Phase command number: {}", info.uiPhaseCommandNumbers);
            phasesInformation.add(info.uiPhaseCommandNumbers);
        }
        pPhaInformationRef.clear();



        // Both callbacks are registered by now, so a failure uses level 3.
        error = winPrinoTroLib.startOperation(operationId);
        if (error.isError()){
            stopOperation(3);
            status = STATUS_EXECUTE_ERROR;
        }
        return error;
    }

    /**
     * Builds PrinoTro_Log_ followed by today's date as yyyy-MM-dd and the .log extension.
     */
    private String getLogfileName() {
        LocalDateTime dateToday = LocalDateTime.now();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(LOG_FILE_NAME_FORMATTER_DATE);
        String today = dateToday.format(formatter);
        StringBuilder logFileNameBuilder = new StringBuilder(LOG_FILE_NAME_PREFIX);

        if(!StringUtils.isEmpty(today)){
            logFileNameBuilder.append(today);
        }
        logFileNameBuilder.append(LOG_FILE_NAME_FILE_EXTENSION);
        return logFileNameBuilder.toString();
    }

    /**
     * Undoes startOperation in reverse, with the level saying how far it got. 4 or -1 also stops
     * the running operation, 3 and up unregister the progress callback, 2 and up the device
     * callback, and 1 and up close the native operation. Every level ends with
     * uninitializeOperation(-1).
     */
    public void stopOperation(int level) {
        if (level == -1 || level==4)
            winPrinoTroLib.stopOperation(operationId);

        if (level == -1 || level==4 || level ==3){
            // unregister
            winPrinoTroLib.unregisterCallbackFunction(Globals.CallbackType.OPERATE_RESULT, winProgressUpdateCallback);
        }
        if (level == -1 || level==4 || level ==3 || level==2){
            winPrinoTroLib.unregisterCallbackFunction(Globals.CallbackType.DEVICE_CHANGE, winDeviceChangeCallback);
        }
        if (level == -1 || (level >= 1 && level <=4))
            winPrinoTroLib.uninitializeOperation();

        uninitializeOperation(-1);
    }


    public int getOperationStatus() {
        return status;
    }

    public int getProgress() {
        return progress;
    }

    /**
     * Example: phases [10, 20] and 30 commands. setProgress(1, 5) gives doneCmds 5+10=15, which is
     * 50%. setProgress(1, 20) matches the last phase's count, which gives 100 and COMPLETE. With
     * totalCommands 0 the double division yields NaN or Infinity, which the int cast makes 0 or
     * Integer.MAX_VALUE.
     */
    void setProgress(int phase, int cmdIndex) {
        if (phase == totalPhases - 1
                && getCmdForPhase(phase) == cmdIndex) {
            LOGGER.info("Flashing successful");
            progress = PERCENT_100;
            status = STATUS_EXECUTE_COMPLETE;
        } else {
            int doneCmds = cmdIndex;
            for (int i = 0; i < phase; i++) {
                doneCmds += getCmdForPhase(i);
            }

            progress = (int) ((doneCmds / (double) totalCommands.get()) * PERCENT_100);
            LOGGER.info("Done Cmds: {}, Total Cmds: {},  Progress: {}", doneCmds, totalCommands, progress);
        }
    }

    /**
     * A phase beyond the reported list counts as 0 commands instead of throwing.
     */
    private int getCmdForPhase(int phase) {
        int cmds = 0;
        if (phase < phasesInformation.size()) {
            cmds = phasesInformation.get(phase);
        }
        return cmds;
    }

    /**
     * Synchronized with the two getters so a reader sees done, total and info from the same
     * update.
     */
    synchronized void setCommandRunning(boolean onOff, int done, int total, String info) {
        this.intermediateProgress = onOff;
        this.intermediateDone = done;
        this.intermediateTotal = total;
        this.info = info;
    }

    /**
     * With maxRetries 3, the first two errors only warn and keep RUNNING. The third stores the
     * message and sets ERROR. The count resets only in startOperation.
     */
    void setErrorOccurred(String errorString) {
        LOGGER.error(" --> Error while executing command. {}", errorString);

        retries++;
        if (retries >= maxRetries) {
            setErrorString(errorString);
            status = STATUS_EXECUTE_ERROR;
        } else {
            LOGGER.warn("Error occurred -> {}. Retry no. {}", errorString, retries);
            status = STATUS_EXECUTE_RUNNING;
        }
    }

    /**
     * Any other event overwrites the stored one, which ends a running watchdog at its next check.
     * A volume removal starts a watchdog only if none is alive.
     */
    void waitForDevice(int event){
        this.event = event;
        if (event == Globals.MxDeviceChangeEvents.MX_VOLUME_REMOVAL_EVT.getValue()){
            if (!timeout.isAlive()) {
                LOGGER.info("Timeout control started...");
                startTimeoutControl();
            }
        }
    }

    /**
     * Polls once a second. If the event is still a volume removal more than 5000 ms after start,
     * it sets ERROR; with one-second sleeps that happens at about the sixth check.
     */
    private void startTimeoutControl() {
        timeout = new Thread(() -> {
            long tTimestamp = System.currentTimeMillis();
            while (event == Globals.MxDeviceChangeEvents.MX_VOLUME_REMOVAL_EVT.getValue()){
                if (System.currentTimeMillis() - tTimestamp > 5000) {
                    LOGGER.error("USB connection lost.");
                    status = STATUS_EXECUTE_ERROR;
                    return;
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    LOGGER.error("Thread interrupted in method startTimeoutControl", e);
                    Thread.currentThread().interrupt();
                }
            }
        });
        timeout.start();
    }

    /**
     * Stays null until setErrorOccurred exhausts the retries.
     */
    public String getErrorString() {
        return errorString;
    }

    private void setErrorString(String errorString) {
        this.errorString = errorString;
    }

    /**
     * Example: done 3 of total 4 rounds to 75. When no command is running it reports 100. A total
     * of 0 gives NaN or Infinity, which Math.round turns into 0 or Integer.MAX_VALUE.
     */
    public synchronized int getIntermediateProgress() {
        int intermediaProgress;
        if (intermediateProgress) {
            intermediaProgress = Math.round(((float)intermediateDone/intermediateTotal)*PERCENT_100);

        } else {
            intermediaProgress = PERCENT_100;
        }
        return intermediaProgress;
    }

    public synchronized String getInfoText() {
        return info;
    }
}
