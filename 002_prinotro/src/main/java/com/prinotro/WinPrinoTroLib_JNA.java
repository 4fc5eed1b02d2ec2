/*
 * Declares the native functions JNA binds from PrinoTroLib; WinPrinoTroLib calls them and turns
 * each int result into an MfgLibError. Method names must match the exported symbol names exactly,
 * since JNA looks functions up by name.
 */
package com.prinotro;

import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Pointer;
import com.sun.jna.WString;
import com.sun.jna.ptr.ByReference;
import com.sun.jna.ptr.PointerByReference;

public interface WinPrinoTroLib_JNA extends Library
{
	int MfgLib_Initialize();

	int MfgLib_Uninitialize();

	/**
	 * Output parameter: the native side writes the new handle into the referenced pointer.
	 */
	int MfgLib_CreateInstanceHandle(PointerByReference handle);

	int MfgLib_DestoryInstanceHandle(Pointer handle);

	int MfgLib_SetProfileName(Pointer handle, WString szProfileName);

	int MfgLib_SetListName(Pointer handle, WString szListName);

	int MfgLib_SetUCLFile(Pointer handle, WString szUclFileName);

	int MfgLib_SetMaxBoardNumber(Pointer handle, int uiMaxBoardNumber);

	int MfgLib_InitializeOperation(Pointer handle);

	int MfgLib_InitializeOperationWithLog(Pointer handle, WString szLogFile);

	int MfgLib_UninitializeOperation(Pointer handle);

	int MfgLib_StartOperation(Pointer handle, int uiOperationID);

	int MfgLib_StopOperation(Pointer handle, int uiOperationID);

	int MfgLib_GetOperationInformation(Pointer handle, WinOperationsInformation.ByReference informationsPtr);

	int MfgLib_GetPhaseInformation(Pointer handle, WinPhasesInformation.ByReference phasesPtr);

	/**
	 * Typed as the general ByReference base, so WinPrinoTroLib can pass an IntByReference here.
	 */
	int MfgLib_GetTotalCommandNumbers(Pointer handle, ByReference pNums);

	int MfgLib_RegisterCallbackFunction(Pointer handle, int callbackType, Callback callbackFun);

	int MfgLib_UnregisterCallbackFunction(Pointer handle, int callbackType, Callback callbackFun);

	int MfgLib_GetLibraryVersion(Pointer szMajorVer, int uiStringSize);
}
