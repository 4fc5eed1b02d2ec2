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
	
	public void callback(WinOperateResult.ByReference WinOperateResult) {
		LOGGER.info("<--- Operation ID: {}", WinOperateResult.OperationID);
		LOGGER.info("     Command Index: {}", WinOperateResult.cmdIndex);
		LOGGER.info("     Phase Index: {}", WinOperateResult.CurrentPhaseIndex);

		StringBuilder commandInfo = new StringBuilder();
		for (char ch : WinOperateResult.cmdInfo) {
			if (!Character.isDefined(ch) || ch == 0) {
				break;
			}
			commandInfo.append(ch);
		}
		LOGGER.info("     Command Info : {}", commandInfo.toString());

		LOGGER.info("     ProgressWithinCommand: {}", WinOperateResult.bProgressWithinCommand);
		LOGGER.info("     Progress within command: {}", WinOperateResult.DoneWithinCommand);
		LOGGER.info("     Total within command: {}", WinOperateResult.TotalWithinCommand);
		LOGGER.info("     Command status {} --->", WinOperateResult.cmdStatus);

		if (WinOperateResult.cmdStatus == 2)
		{
			this.ctrl.setErrorOccurred(commandInfo.toString());
			LOGGER.error(" --> Error while executing command!!!");
		}
		else if (WinOperateResult.cmdStatus == 1)
		{
			//without progress inside the command, report the overall progress by phase and command index
			if(WinOperateResult.bProgressWithinCommand==false) {
				this.ctrl.setProgress(WinOperateResult.CurrentPhaseIndex, WinOperateResult.cmdIndex);
			}
		}
		else if (WinOperateResult.cmdStatus == 3)
		{
			//report the running command together with its progress within the command
			this.ctrl.setCommandRunning(WinOperateResult.bProgressWithinCommand, WinOperateResult.DoneWithinCommand, WinOperateResult.TotalWithinCommand, commandInfo.toString());
		}
	}
}
