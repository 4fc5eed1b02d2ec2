/*
 * Receives progress reports from the native library as a JNA Callback, logs every field of the
 * WinOperateResult record and forwards status to PrinoTroLibCtrl. An execute-error status records
 * an error with the command text, a complete status without in-command progress sets phase and
 * command progress, and a running status reports in-command progress; any other status is only
 * logged.
 */
package com.prinotro;

import com.sun.jna.Callback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WinProgressUpdateCallback implements Callback {

	private static final Logger LOGGER = LoggerFactory.getLogger(WinProgressUpdateCallback.class);

	private final PrinoTroLibCtrl ctrl;

	public WinProgressUpdateCallback(PrinoTroLibCtrl prinoTroLibCtrl) {
		this.ctrl = prinoTroLibCtrl;
	}
	
	/**
	 * JNA calls this, the only public method, with the record received by pointer.
	 */
	public void callback(WinOperateResult.ByReference operateResult) {
		LOGGER.info("<--- Operation ID: {}", operateResult.OperationID);
		LOGGER.info("     Command Index: {}", operateResult.cmdIndex);
		LOGGER.info("     Phase Index: {}", operateResult.CurrentPhaseIndex);

		StringBuilder commandInfo = new StringBuilder();
		// Takes characters up to the first NUL or undefined char, so unused buffer space is
		// dropped; e.g. {'O','K',0,'x'} gives "OK".
		for (char ch : operateResult.cmdInfo) {
			if (!Character.isDefined(ch) || ch == 0) {
				break;
			}
			commandInfo.append(ch);
		}
		LOGGER.info("     Command Info : {}", commandInfo.toString());

		LOGGER.info("     ProgressWithinCommand: {}", operateResult.bProgressWithinCommand);
		LOGGER.info("     Progress within command: {}", operateResult.DoneWithinCommand);
		LOGGER.info("     Total within command: {}", operateResult.TotalWithinCommand);
		LOGGER.info("     Command status {} --->", operateResult.cmdStatus);

		if (operateResult.cmdStatus == PrinoTroLibCtrl.STATUS_EXECUTE_ERROR)
		{
			this.ctrl.setErrorOccurred(commandInfo.toString());
			LOGGER.error(" --> Error while executing command!!!");
		}
		else if (operateResult.cmdStatus == PrinoTroLibCtrl.STATUS_EXECUTE_COMPLETE)
		{
			//without progress inside the command, report the overall progress by phase and command index
			if(!operateResult.bProgressWithinCommand) {
				this.ctrl.setProgress(operateResult.CurrentPhaseIndex, operateResult.cmdIndex);
			}
		}
		else if (operateResult.cmdStatus == PrinoTroLibCtrl.STATUS_EXECUTE_RUNNING)
		{
			//report the running command together with its progress within the command
			this.ctrl.setCommandRunning(operateResult.bProgressWithinCommand, operateResult.DoneWithinCommand, operateResult.TotalWithinCommand, commandInfo.toString());
		}
	}
}
