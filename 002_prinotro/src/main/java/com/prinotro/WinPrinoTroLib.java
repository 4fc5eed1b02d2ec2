/*
 * Wraps the native functions declared in WinPrinoTroLib_JNA: each package-private method calls one
 * native function, turns its int result into an MfgLibError via fromNumber, logs the call and
 * returns that error. State lives in two fields, the JNA proxy created by initialize and the
 * instance handle set by createInstanceHandle and passed to every handle-based call. So initialize
 * must run first, then createInstanceHandle, before any setter, operation, query or callback
 * method; uninitialize shuts the native side down and then unloads the library.
 */
package com.prinotro;

import com.gigatronik.dart2.bosch.service.nativeloader.NativeLoader;
import com.sun.jna.Callback;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;
import com.sun.jna.WString;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class WinPrinoTroLib {
	private static final Logger LOGGER = LoggerFactory.getLogger(WinPrinoTroLib.class);

	private static final String DLLNAME = "PrinoTroLib";

	/**
	 * Loads the library file; its getLibraryName is used again to find the same library for
	 * disposal.
	 */
	private final NativeLoader m_NativeLoader = new NativeLoader();
	/**
	 * Null until initialize loads the library and set back to null on unload, so native calls
	 * outside that window throw NullPointerException.
	 */
	private WinPrinoTroLib_JNA m_WinLib = null;
	/**
	 * Opaque native handle written by createInstanceHandle; destroyInstanceHandle does not clear
	 * it.
	 */
	private Pointer m_Handle = null;

	/**
	 * Loads the library first because every native call, this one included, goes through m_WinLib.
	 */
	MfgLibError initialize()
	{
		loadPrinoTroLib();
		final int iFunRet = m_WinLib.MfgLib_Initialize();

		MfgLibError mfgLibError = MfgLibError.fromNumber(iFunRet);
		LOGGER.info("MfgLib_Initialize() = '{}'", mfgLibError);
		return mfgLibError;
	}

	/**
	 * Runs the native shutdown on a single-thread executor so a hung call blocks the caller for at
	 * most 10 seconds. On timeout it logs and returns at once, leaving the library loaded; any
	 * other exception is logged and the library is still unloaded.
	 */
	MfgLibError uninitialize()
	{
		MfgLibError mfgLibError = MfgLibError.MFGLIB_ERROR_SUCCESS;
		ExecutorService executor = Executors.newSingleThreadExecutor();
		try {
			Callable<MfgLibError> callable = this::uninitializeAction;
			// invokeAny with one task waits for its result or throws TimeoutException after 10
			// seconds; an exception thrown inside the task arrives as ExecutionException.
			mfgLibError = executor.invokeAny(Collections.singleton(callable), 10, TimeUnit.SECONDS);
		}
		catch (TimeoutException e) {
			LOGGER.error("Timeout executing MfgLib_Uninitialize()", e);
			return mfgLibError;
		}
		catch (Exception e)
		{
			LOGGER.error("Unexpected Exception executing MfgLib_Uninitialize()", e);
		}
		finally {
			// Runs on every path, including the early timeout return; its interrupt cannot abort a
			// native call already in progress.
			executor.shutdownNow();
		}

		unloadPrinoTroLib();
		return mfgLibError;
	}
	
	/**
	 * The native shutdown takes no handle; m_Handle appears only in the log line.
	 */
	private MfgLibError uninitializeAction() {
		LOGGER.info("Call MfgLib_Uninitialize()");
		final int iFunRet = m_WinLib.MfgLib_Uninitialize();
		
		MfgLibError mfgLibError = MfgLibError.fromNumber(iFunRet);
		LOGGER.info("MfgLib_Uninitialize('{}') = '{}'", m_Handle, mfgLibError);
		return mfgLibError;
	}
	

	/**
	 * The native side writes the new handle through the PointerByReference, which starts as null;
	 * it is stored in m_Handle whatever the result code, so a failed call leaves null if nothing
	 * was written.
	 */
	MfgLibError createInstanceHandle()
	{
		PointerByReference pointerByReference = new PointerByReference();
		final int iFunRet = m_WinLib.MfgLib_CreateInstanceHandle(pointerByReference);

		m_Handle = pointerByReference.getValue();

		MfgLibError mfgLibError = MfgLibError.fromNumber(iFunRet);
		LOGGER.info("MfgLib_CreateInstanceHandle() = '{}'", mfgLibError);
		return mfgLibError;
	}

	MfgLibError destroyInstanceHandle()
	{
		final int iFunRet = m_WinLib.MfgLib_DestoryInstanceHandle(m_Handle);

		MfgLibError mfgLibError = MfgLibError.fromNumber(iFunRet);
		LOGGER.info("MfgLib_DestoryInstanceHandle('{}') = '{}'", m_Handle, mfgLibError);
		return mfgLibError;
	}

	MfgLibError setProfileName(String profileName)
	{
		// WString makes JNA pass the text as a native wide-character string, matching the native
		// parameter type.
		final WString profileNameWstr = new WString(profileName);
		final int iFunRet = m_WinLib.MfgLib_SetProfileName(m_Handle, profileNameWstr);

		MfgLibError mfgLibError = MfgLibError.fromNumber(iFunRet);
		LOGGER.info("MfgLib_SetProfileName('{}', '{}') = '{}'", m_Handle, profileNameWstr, mfgLibError);
		return mfgLibError;
	}

	MfgLibError setListName(String listName)
	{
		final WString listNameWstr = new WString(listName);
		final int iFunRet = m_WinLib.MfgLib_SetListName(m_Handle, listNameWstr);

		MfgLibError mfgLibError = MfgLibError.fromNumber(iFunRet);
		LOGGER.info("MfgLib_SetListName('{}', '{}') = '{}'", m_Handle, listNameWstr, mfgLibError);
		return mfgLibError;
	}

	MfgLibError setUclFile(String uclFile)
	{
		final WString uclFileWstr = new WString(uclFile);
		final int iFunRet = m_WinLib.MfgLib_SetUCLFile(m_Handle, uclFileWstr);

		MfgLibError mfgLibError = MfgLibError.fromNumber(iFunRet);
		LOGGER.info("MfgLib_SetUCLFile('{}', '{}') = '{}'", m_Handle, uclFileWstr, mfgLibError);
		return mfgLibError;
	}

	MfgLibError setMaxBoardNumber(final int maxBoardNumber)
	{
		final int iFunRet = m_WinLib.MfgLib_SetMaxBoardNumber(m_Handle, maxBoardNumber);

		MfgLibError mfgLibError = MfgLibError.fromNumber(iFunRet);
		LOGGER.info("MfgLib_SetMaxBoardNumber('{}', '{}') = '{}'", m_Handle, maxBoardNumber, mfgLibError);
		return mfgLibError;
	}

	MfgLibError initializeOperation()
	{
		final int iFunRet = m_WinLib.MfgLib_InitializeOperation(m_Handle);

		MfgLibError mfgLibError = MfgLibError.fromNumber(iFunRet);
		LOGGER.info("MfgLib_InitializeOperationWithLog('{}') = '{}'", m_Handle, mfgLibError);
		return mfgLibError;
	}

	MfgLibError initializeOperationWithLog(String logFilePath)
	{
		final WString logFilePathWstr = new WString(logFilePath);
		final int iFunRet = m_WinLib.MfgLib_InitializeOperationWithLog(m_Handle, logFilePathWstr);

		MfgLibError mfgLibError = MfgLibError.fromNumber(iFunRet);
		LOGGER.info("MfgLib_InitializeOperationWithLog('{}', '{}') = '{}'", m_Handle, logFilePathWstr, mfgLibError);
		return mfgLibError;
	}

	MfgLibError uninitializeOperation()
	{
		final int iFunRet = m_WinLib.MfgLib_UninitializeOperation(m_Handle);

		MfgLibError mfgLibError = MfgLibError.fromNumber(iFunRet);
		LOGGER.info("MfgLib_UninitializeOperation('{}') = '{}'", m_Handle, mfgLibError);
		return mfgLibError;
	}

	MfgLibError startOperation(final int operationId)
	{
		final int iFunRet = m_WinLib.MfgLib_StartOperation(m_Handle, operationId);

		MfgLibError mfgLibError = MfgLibError.fromNumber(iFunRet);
		LOGGER.info("MfgLib_StartOperation('{}', '{}') = '{}'", m_Handle, operationId, mfgLibError);
		return mfgLibError;
	}

	MfgLibError stopOperation(final int operationId)
	{
		final int iFunRet = m_WinLib.MfgLib_StopOperation(m_Handle, operationId);

		MfgLibError mfgLibError = MfgLibError.fromNumber(iFunRet);
		LOGGER.info("MfgLib_StopOperation('{}', '{}') = '{}'", m_Handle, operationId, mfgLibError);
		return mfgLibError;
	}

	/**
	 * JNA writes the caller's structure to native memory before the call and reads it back
	 * afterwards, so its fields then hold what the native function stored.
	 */
	MfgLibError getOperationInformation(WinOperationsInformation.ByReference operationsInfo)
	{
		final int iFunRet = m_WinLib.MfgLib_GetOperationInformation(m_Handle, operationsInfo);

		MfgLibError mfgLibError = MfgLibError.fromNumber(iFunRet);
		LOGGER.info("MfgLib_GetOperationInformation('{}', '{}') = '{}'", m_Handle, operationsInfo, mfgLibError);
		return mfgLibError;
	}

	MfgLibError getPhaseInformation(WinPhasesInformation.ByReference phasesInfo)
	{
		final int iFunRet = m_WinLib.MfgLib_GetPhaseInformation(m_Handle, phasesInfo);

		MfgLibError mfgLibError = MfgLibError.fromNumber(iFunRet);
		LOGGER.info("MfgLib_GetPhaseInformation('{}', '{}') = '{}'", m_Handle, phasesInfo, mfgLibError);
		return mfgLibError;
	}

	/**
	 * IntByReference starts at 0 and receives the native count, which is copied into the caller's
	 * AtomicInteger even when the call fails; e.g. native writes 37, atomicCommandNumbers becomes
	 * 37, while a failure with no write leaves 0.
	 */
	MfgLibError getTotalCommandNumbers(AtomicInteger atomicCommandNumbers)
	{
		IntByReference commandNumbers = new IntByReference();
		final int iFunRet = m_WinLib.MfgLib_GetTotalCommandNumbers(m_Handle, commandNumbers);
		atomicCommandNumbers.set(commandNumbers.getValue());

		MfgLibError mfgLibError = MfgLibError.fromNumber(iFunRet);
		LOGGER.info("MfgLib_GetTotalCommandNumbers('{}', '{}') = '{}'", m_Handle, atomicCommandNumbers, mfgLibError);
		return mfgLibError;
	}

	/**
	 * callbackType is sent as its int value. JNA holds only a weak reference to a callback handed
	 * to native code, so the caller must keep callbackFun strongly reachable while it stays
	 * registered.
	 */
	MfgLibError registerCallbackFunction(final Globals.CallbackType callbackType, Callback callbackFun)
	{
		final int iFunRet = m_WinLib.MfgLib_RegisterCallbackFunction(m_Handle, callbackType.getValue(), callbackFun);

		MfgLibError mfgLibError = MfgLibError.fromNumber(iFunRet);
		LOGGER.info("MfgLib_RegisterCallbackFunction('{}', '{}', '{}') = '{}'", m_Handle, callbackType, callbackFun, mfgLibError);
		return mfgLibError;
	}

	MfgLibError unregisterCallbackFunction(final Globals.CallbackType callbackType, Callback callbackFun)
	{
		final int iFunRet = m_WinLib.MfgLib_UnregisterCallbackFunction(m_Handle, callbackType.getValue(), callbackFun);

		MfgLibError mfgLibError = MfgLibError.fromNumber(iFunRet);
		LOGGER.info("MfgLib_UnregisterCallbackFunction('{}', '{}', '{}') = '{}'", m_Handle, callbackType, callbackFun, mfgLibError);
		return mfgLibError;
	}

	/**
	 * Uses no instance handle; the caller supplies the native buffer szMajorVer and its size
	 * uiStringSize for the native side to fill.
	 */
	MfgLibError getLibraryVersion(Pointer szMajorVer, final int uiStringSize)
	{
		final int iFunRet = m_WinLib.MfgLib_GetLibraryVersion(szMajorVer, uiStringSize);

		MfgLibError mfgLibError = MfgLibError.fromNumber(iFunRet);
		LOGGER.info("MfgLib_UnregisterCallbackFunction('{}', '{}') = '{}'", szMajorVer, uiStringSize, mfgLibError);
		return mfgLibError;
	}


	/**
	 * Resolves the library through NativeLoader from this class's package name and DLLNAME, and
	 * casts the returned proxy to the JNA interface.
	 */
	private void loadPrinoTroLib() {
		final String packageName = getClass().getPackage().getName();
		m_WinLib = (WinPrinoTroLib_JNA) m_NativeLoader.loadLibraryJna(packageName, DLLNAME, WinPrinoTroLib_JNA.class);
	}

	/**
	 * Disposes the JNA NativeLibrary registered under the loader's library name and class loader,
	 * then drops the proxy and requests garbage collection; the WeakReference then shows whether
	 * the proxy was collected. Runtime.gc is only a request, so either log branch can occur.
	 */
	private void unloadPrinoTroLib() {
		LOGGER.info("Dispose and unload PrinoTro lib");
		final NativeLibrary instance = NativeLibrary.getInstance(m_NativeLoader.getLibraryName(), WinPrinoTroLib_JNA.class.getClassLoader());
		instance.dispose();

		if (m_WinLib != null) {
			WeakReference<WinPrinoTroLib_JNA> itRef = new WeakReference<>(m_WinLib);
			m_WinLib = null;

			Runtime.getRuntime().gc();
			//check whether the GC collected the lib and print out a warning if not
			if(itRef.get()!=null){
				LOGGER.warn("GC did collected the unloaded lib");
			}
			else{
				LOGGER.info("GC collected unloaded lib");
			}
		}
	}
}
