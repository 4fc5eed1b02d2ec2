/*
 * Drives one flash run of a native manufacturing library and turns its results into status and
 * percentage values that callers poll. initializeOperation loads the library, creates an instance
 * handle and sets profile, list, UCL file and board count. startOperation then opens a logged
 * operation, reads the operation id, total and per-phase command counts, registers a device-change
 * and a progress callback and starts the run. The callback objects are built with this controller;
 * setProgress, setCommandRunning, setErrorOccurred and waitForDevice update the shared status
 * fields that the getters expose. stopOperation tears down in reverse order, according to how far
 * setup got.
 */
package com.prinotro;

import com.gigatronik.dart2.framework.settings.SettingsFactory;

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
  * Values held in status: 1 means complete, 3 running and 2 error; getOperationStatus returns them
  * as plain ints.
  */
 public static final int STATUS_EXECUTE_COMPLETE = 1;
 public static final int STATUS_EXECUTE_RUNNING = 3;
 static final int STATUS_EXECUTE_ERROR = 2;
 private static final String LOGS_FOLDER_NAME = "logs";
 private static final String LOG_FILE_NAME_FILE_EXTENSION = ".log";
 private static final String LOG_FILE_NAME_FORMATTER_DATE = "yyyy-MM-dd";
 public static final String LOG_FILE_NAME_PREFIX = "PrinoTro_Log_";
 private int operationId = 0;
 private WinProgressUpdateCallback winProgressCb = null;
 private WinDeviceChangeCallback winDeviceChangeCb = null;
 private int status;
 private int totalPhases;
 private AtomicInteger totalCommands = new AtomicInteger();
 private int progress;
 private boolean intermediateProgress;
 private int intermediateDone;
 private int intermediateTotal;
 private String info;
 private int retries;
 /**
  * The default of one is replaced by three in the constructor, so an operation absorbs two
  * reported errors before status becomes error.
  */
 private int maxRetries = 1;
 private String errorString;
 private final List<Integer> phasesInformation = new LinkedList<>();
  /**
   * Starts as a thread that is never started, so the first isAlive check in waitForDevice is false
   * and a timer can start; each new timer thread replaces it.
   */
  private Thread timeout = new Thread();
  /**
   * Last device-change event code; the timer thread keeps polling while it still equals the
   * volume-removal value.
   */
  private int event;
  private WinPrinoTroLib winPrinoTroLib;

 public PrinoTroLibCtrl() {
  this.maxRetries = 3;
   winPrinoTroLib = new WinPrinoTroLib();
 }

  /**
   * Runs the setup steps in order and stops at the first one that fails, undoing what exists and
   * returning that error with status set to error. The level passed to uninitializeOperation
   * follows progress: 0 and 1 only uninitialize the library, while -1 also destroys the handle.
   * The last call's result is returned whether it failed or not.
   */
  public MfgLibError initializeOperation(String ucl, String listName) {
   status = STATUS_EXECUTE_RUNNING;

   MfgLibError ret = winPrinoTroLib.initialize();
   if (ret.isError()) {
     uninitializeOperation(0);
    status = STATUS_EXECUTE_ERROR;
    return ret;
   }

   ret = winPrinoTroLib.createInstanceHandle();
   if (ret.isError()) {
     uninitializeOperation(1);
    status = STATUS_EXECUTE_ERROR;
    return ret;
   }

   ret = winPrinoTroLib.setProfileName("MX6DL_Linux_Update");
   if (ret.isError()) {
     uninitializeOperation(-1);
    status = STATUS_EXECUTE_ERROR;
    return ret;
   }

   ret = winPrinoTroLib.setListName(listName);
   if (ret.isError()) {
     uninitializeOperation(-1);
    status = STATUS_EXECUTE_ERROR;
    return ret;
   }

   ret = winPrinoTroLib.setUclFile(ucl);
   if (ret.isError()) {
     uninitializeOperation(-1);
    status = STATUS_EXECUTE_ERROR;
    return ret;
   }

   ret = winPrinoTroLib.setMaxBoardNumber(1);
   if (ret.isError()) {
     uninitializeOperation(-1);
    status = STATUS_EXECUTE_ERROR;
   }

    return ret;
  }

 /**
  * Level -1 or 2 destroys the instance handle first; every level then uninitializes the library.
  * Returns true only when each call made reports success.
  */
 private boolean uninitializeOperation(int level) {
  boolean ret = true;
  if (level == -1 || level == 2) {
      MfgLibError errCode = winPrinoTroLib.destroyInstanceHandle();
    ret = errCode.isSuccess();
   }

    MfgLibError errCode = winPrinoTroLib.uninitialize();
  return ret && errCode.isSuccess();
 }

 /**
  * Must follow a successful initializeOperation, since every native call here uses its handle.
  * Resets all per-run counters, including retries, so progress and error counts from an earlier
  * run do not carry over.
  */
 public MfgLibError startOperation() {
   totalPhases = 0;
   totalCommands.set(0);
   progress = 0;
   intermediateProgress = false;
   intermediateDone = 0;
   intermediateTotal = 0;
   info = "";
   retries = 0;
   phasesInformation.clear();

    // The log file sits in the logs folder under the configured home path and is named per day by
    // getLogfileName.
    String logPath = SettingsFactory.getInstance().getDart2HomePath().getAbsolutePath() + File.separator + LOGS_FOLDER_NAME + File.separator + getLogfileName();
    LOGGER.info("Logging path: {}", logPath);
   MfgLibError ret = winPrinoTroLib.initializeOperationWithLog(logPath);
   if (ret.isError()) {
     stopOperation(0);
    status = STATUS_EXECUTE_ERROR;
    return ret;
   }

    // The native call fills the nested operation structure. Its id is kept for startOperation and
    // stopOperation, then the structure memory is zeroed.
    WinOperationsInformation.ByReference pOpsInformationRef = new WinOperationsInformation.ByReference();
    pOpsInformationRef.pOperationInfo = new WinOperationInformation.ByReference();
    ret = winPrinoTroLib.getOperationInformation(pOpsInformationRef);
   if (ret.isError()) {
     stopOperation(1);
    status = STATUS_EXECUTE_ERROR;
     pOpsInformationRef.clear();
    return ret;
   }

   operationId = pOpsInformationRef.pOperationInfo.OperationID;
    pOpsInformationRef.clear();

    ret = winPrinoTroLib.getTotalCommandNumbers(totalCommands);
   if (ret.isError()) {
     stopOperation(1);
    status = STATUS_EXECUTE_ERROR;
    return ret;
   }
   LOGGER.info("Total number of commands: {}", totalCommands);

   // The callbacks are stored in fields so stopOperation can pass the same objects to unregister
   // them. Failure levels rise with each registered resource: 1 ends the operation only, 2 also
   // unregisters the device callback, and 3 unregisters both callbacks.
   winDeviceChangeCb = new WinDeviceChangeCallback(this);
   ret = winPrinoTroLib.registerCallbackFunction(Globals.CallbackType.DEVICE_CHANGE, winDeviceChangeCb);
   if (ret.isError()) {
     stopOperation(1);
    status = STATUS_EXECUTE_ERROR;
    return ret;
   }

   winProgressCb = new WinProgressUpdateCallback(this);
   ret = winPrinoTroLib.registerCallbackFunction(Globals.CallbackType.OPERATE_RESULT, winProgressCb);
   if (ret.isError()) {
     stopOperation(2);
    status = STATUS_EXECUTE_ERROR;
    return ret;
   }

    // toArray(2) sizes the phase structure memory for two contiguous entries before the native
    // fill. After the call, toArray with the reported count reads each entry, and their command
    // counts are stored in phase order for getCmdForPhase.
    WinPhasesInformation.ByReference pPhaInformationRef = new WinPhasesInformation.ByReference();
    pPhaInformationRef.pPhaseInfo = new WinPhaseInformation.ByReference();
    pPhaInformationRef.pPhaseInfo.toArray(2);
    ret = winPrinoTroLib.getPhaseInformation(pPhaInformationRef);
   if (ret.isError()) {
     stopOperation(3);
    status = STATUS_EXECUTE_ERROR;
     pPhaInformationRef.clear();
    return ret;
   }
   totalPhases = pPhaInformationRef.PhaseInfoNumbers;
    WinPhaseInformation.ByReference[] pInfos = (WinPhaseInformation.ByReference[]) pPhaInformationRef.pPhaseInfo.toArray(pPhaInformationRef.PhaseInfoNumbers);
   for (WinPhaseInformation.ByReference pInfo : pInfos) {
    LOGGER.info("Phase command number: {}", pInfo.uiPhaseCommandNumbers);
    phasesInformation.add(pInfo.uiPhaseCommandNumbers);
   }
   pPhaInformationRef.clear();

   ret = winPrinoTroLib.startOperation(operationId);
   if (ret.isError()) {
     stopOperation(3);
    status = STATUS_EXECUTE_ERROR;
   }

    return ret;
  }

    /**
     * Joins the prefix, today's date in yyyy-MM-dd form and .log, so every run on the same
     * calendar day gets the same file name.
     */
    private String getLogfileName() {
        LocalDateTime dateToday = LocalDateTime.now();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(LOG_FILE_NAME_FORMATTER_DATE);
        String today = dateToday.format(formatter);

        StringBuilder logFileNameBuilder = new StringBuilder(LOG_FILE_NAME_PREFIX);
        if (!StringUtils.isEmpty(today)) {
            logFileNameBuilder.append(today);
        }
        logFileNameBuilder.append(LOG_FILE_NAME_FILE_EXTENSION);

        return logFileNameBuilder.toString();
    }

  /**
   * Each level runs the steps of every level below it: 4 (and -1) stops the operation, 3 and up
   * unregister the progress callback, 2 and up the device callback, and 1 and up end the native
   * operation, while 0 does none of these. Every level finishes by destroying the handle and
   * uninitializing the library, so initializeOperation is needed again before the next run.
   */
  public void stopOperation(int level) {
   if (level == -1 || level == 4) {
     winPrinoTroLib.stopOperation(operationId);
   }

   if (level == -1 || level == 4 || level == 3) {
     winPrinoTroLib.unregisterCallbackFunction(Globals.CallbackType.OPERATE_RESULT, winProgressCb);
   }

   if (level == -1 || level == 4 || level == 3 || level == 2) {
     winPrinoTroLib.unregisterCallbackFunction(Globals.CallbackType.DEVICE_CHANGE, winDeviceChangeCb);
   }

   if (level == -1 || (level >= 1 && level <= 4)) {
     winPrinoTroLib.uninitializeOperation();
   }
   uninitializeOperation(-1);
  }

 public int getOperationStatus() {
  return status;
 }

 public int getProgress() {
  return progress;
 }

 /**
  * Completion is detected only when the zero-based phase is the last one and cmdIndex equals its
  * command count. Otherwise progress is the commands of all earlier phases plus cmdIndex, over the
  * total. Example: phases of 10 and 20 commands, total 30, phase 1 with cmdIndex 5 gives 15 done
  * and 50 percent; phase 1 with cmdIndex 20 gives 100 and status complete.
  */
 public void setProgress(int phase, int cmdIndex) {
   if (phase == totalPhases - 1 && getCmdForPhase(phase) == cmdIndex) {
   LOGGER.info("Flashing successful");
   progress = PERCENT_100;
    status = STATUS_EXECUTE_COMPLETE;
   } else {
    int doneCmds = cmdIndex;
   for (int i = 0; i < phase; i++) {
    doneCmds += getCmdForPhase(i);
   }
    // The double division keeps the fraction until the int cast truncates it, so 29 of 30 gives
    // 96, not 97.
    progress = (int) (((double)doneCmds / totalCommands.get()) * PERCENT_100);
   LOGGER.info("Done Cmds: {}, Total Cmds: {},  Progress: {}", doneCmds, totalCommands, progress);
   }
  }

 /**
  * A phase index beyond the stored list counts as zero commands instead of throwing.
  */
 private int getCmdForPhase(int phase) {
    int cmds = 0;
   if (phase < phasesInformation.size()) {
    cmds = phasesInformation.get(phase);
   }
    return cmds;
  }

 /**
  * Synchronized with getIntermediateProgress and getInfoText, so a reader sees all four values
  * from one update.
  */
 synchronized void setCommandRunning(boolean showProgress, int current, int total, String message) {
  intermediateProgress = showProgress;
  intermediateDone = current;
  intermediateTotal = total;
  info = message;
 }

 /**
  * Counts each reported error against maxRetries. Below the limit status stays running; at the
  * limit the message is kept for getErrorString and status becomes error. With maxRetries 3,
  * errors one and two count as retries and the third ends the run.
  */
 void setErrorOccurred(String err) {
    LOGGER.error(" --> Error while executing command. {}", err);

  // retry logic.
  retries++;
  if (retries >= maxRetries) {
    setErrorString(err);
   status = STATUS_EXECUTE_ERROR;
  } else {
    LOGGER.warn("Error occurred -> {}. Retry no. {}", err, retries);
   status = STATUS_EXECUTE_RUNNING;
  }
 }

 /**
  * Records every event so a running timer sees later changes. A new timer starts only on volume
  * removal and only when no earlier timer thread is still alive, so repeated removal events do not
  * stack timers.
  */
 void waitForDevice(int event) {
  this.event = event;

   if (event == Globals.MxDeviceChangeEvents.MX_VOLUME_REMOVAL_EVT.getValue()) {
    if (!timeout.isAlive()) {
     LOGGER.info("Timeout control started...");
     startTimeoutControl();
    }
   }
  }

  /**
   * The timer checks once per second while the last event is still volume removal. If another
   * event replaces it, the loop ends without error; if removal lasts over 5000 ms, status becomes
   * error. An interrupt during the sleep is logged and the thread's interrupt flag restored.
   */
  private void startTimeoutControl() {
    timeout = new Thread(() -> {
      long tTimestamp = System.currentTimeMillis();
     while (event == Globals.MxDeviceChangeEvents.MX_VOLUME_REMOVAL_EVT.getValue()) {
       if ((System.currentTimeMillis() - tTimestamp) > 5000) {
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

  public String getErrorString() {
    return errorString;
  }

  private void setErrorString(String errorString) {
    this.errorString = errorString;
  }

  /**
   * Returns 100 when no intermediate step is shown; otherwise rounds done over total, so 1 of 3
   * gives 33.
   */
  public synchronized int getIntermediateProgress() {
   int intermediaProgress = PERCENT_100;
   if (intermediateProgress) {
     intermediaProgress = Math.round(((float) intermediateDone / intermediateTotal) * PERCENT_100);
   }
   return intermediaProgress;
  }

 public synchronized String getInfoText() {
    return info;
  }

}
