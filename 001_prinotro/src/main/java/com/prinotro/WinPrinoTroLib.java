/*
 * Wraps the native manufacturing library loaded through JNA, keeping one instance handle and
 * turning each native int result into an MfgLibError that is logged and returned. initialize loads
 * the library before its first native call, and uninitialize releases it, so the other calls
 * belong between those two. createInstanceHandle stores the handle that every per-instance method
 * passes as its first argument, so those methods come after it. No method acts on a failure code
 * itself; callers decide by checking the returned error.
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
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class WinPrinoTroLib {

    private static final Logger LOGGER = LoggerFactory.getLogger(WinPrinoTroLib.class);
    private static final String DLLNAME = "PrinoTroLib";
    private final NativeLoader nativeLoader = new NativeLoader();
    /**
     * Set by loadPrinoTroLib and cleared by unloadPrinoTroLib.
     */
    private WinPrinoTroLib_JNA winLib = null;
    /**
     * Opaque native instance pointer, kept as set by the last createInstanceHandle and passed to
     * every per-instance call.
     */
    private Pointer handle = null;

    /**
     * Loads the library first, so this has to be the first call of a session; the returned error
     * comes from the native initialize.
     */
    MfgLibError initialize() {
        loadPrinoTroLib();

        int error = winLib.MfgLib_Initialize();
        MfgLibError mfgLibError = MfgLibError.fromNumber(error);
        LOGGER.info("MfgLib_Initialize() = '{}'", mfgLibError);
        return mfgLibError;
    }

    /**
     * Converts and logs the native result before unloading, and unloads whatever that result is.
     */
    MfgLibError uninitialize() {
        int error = winLib.MfgLib_Uninitialize();
        MfgLibError mfgLibError = MfgLibError.fromNumber(error);
        LOGGER.info("MfgLib_Uninitialize() = '{}'", mfgLibError);
        unloadPrinoTroLib();
        return mfgLibError;
    }

    /**
     * The native call writes the new handle through the pointer reference. It is stored even when
     * the call reports an error; the returned error decides whether callers go on to use it.
     */
    MfgLibError createInstanceHandle() {
        PointerByReference pHandle = new PointerByReference();

        int error = winLib.MfgLib_CreateInstanceHandle(pHandle);
        handle = pHandle.getValue();

        MfgLibError mfgLibError = MfgLibError.fromNumber(error);
        LOGGER.info("MfgLib_CreateInstanceHandle() = '{}'", mfgLibError);
        return mfgLibError;
    }

    MfgLibError destroyInstanceHandle() {
        int error = winLib.MfgLib_DestoryInstanceHandle(handle);
        MfgLibError mfgLibError = MfgLibError.fromNumber(error);
        LOGGER.info("MfgLib_DestoryInstanceHandle('{}') = '{}'", handle, mfgLibError);
        return mfgLibError;
    }

    /**
     * WString passes the Java string as a wide-character native string; setListName, setUclFile
     * and initializeOperationWithLog convert their text the same way.
     */
    MfgLibError setProfileName(String name) {
        WString profileName = new WString(name);
        int error = winLib.MfgLib_SetProfileName(handle, profileName);
        MfgLibError mfgLibError = MfgLibError.fromNumber(error);
        LOGGER.info("MfgLib_SetProfileName('{}', '{}') = '{}'", handle, profileName, mfgLibError);
        return mfgLibError;
    }

    MfgLibError setListName(String name) {
        WString listName = new WString(name);
        int error = winLib.MfgLib_SetListName(handle, listName);
        MfgLibError mfgLibError = MfgLibError.fromNumber(error);
        LOGGER.info("MfgLib_SetListName('{}', '{}') = '{}'", handle, listName, mfgLibError);
        return mfgLibError;
    }

    MfgLibError setUclFile(String path) {
        WString uclFile = new WString(path);
        int error = winLib.MfgLib_SetUCLFile(handle, uclFile);
        MfgLibError mfgLibError = MfgLibError.fromNumber(error);
        LOGGER.info("MfgLib_SetUCLFile('{}', '{}') = '{}'", handle, uclFile, mfgLibError);
        return mfgLibError;
    }

    MfgLibError setMaxBoardNumber(int boardNum) {
        int error = winLib.MfgLib_SetMaxBoardNumber(handle, boardNum);
        MfgLibError mfgLibError = MfgLibError.fromNumber(error);
        LOGGER.info("MfgLib_SetMaxBoardNumber('{}', '{}') = '{}'", handle, boardNum, mfgLibError);
        return mfgLibError;
    }

    /**
     * Opens an operation on the handle without giving a log file path.
     */
    MfgLibError initializeOperation() {
        int error = winLib.MfgLib_InitializeOperation(handle);
        MfgLibError mfgLibError = MfgLibError.fromNumber(error);
        LOGGER.info("MfgLib_InitializeOperationWithLog('{}') = '{}'", handle, mfgLibError);
        return mfgLibError;
    }

    MfgLibError initializeOperationWithLog(String logFile) {
        WString logFilePath = new WString(logFile);
        int error = winLib.MfgLib_InitializeOperationWithLog(handle, logFilePath);
        MfgLibError mfgLibError = MfgLibError.fromNumber(error);
        LOGGER.info("MfgLib_InitializeOperationWithLog('{}', '{}') = '{}'", handle, logFilePath, mfgLibError);
        return mfgLibError;
    }

    MfgLibError uninitializeOperation() {
        int error = winLib.MfgLib_UninitializeOperation(handle);
        MfgLibError mfgLibError = MfgLibError.fromNumber(error);
        LOGGER.info("MfgLib_UninitializeOperation('{}') = '{}'", handle, mfgLibError);
        return mfgLibError;
    }

    MfgLibError startOperation(int operationId) {
        int error = winLib.MfgLib_StartOperation(handle, operationId);
        MfgLibError mfgLibError = MfgLibError.fromNumber(error);
        LOGGER.info("MfgLib_StartOperation('{}', '{}') = '{}'", handle, operationId, mfgLibError);
        return mfgLibError;
    }

    MfgLibError stopOperation(int operationId) {
        int error = winLib.MfgLib_StopOperation(handle, operationId);
        MfgLibError mfgLibError = MfgLibError.fromNumber(error);
        LOGGER.info("MfgLib_StopOperation('{}', '{}') = '{}'", handle, operationId, mfgLibError);
        return mfgLibError;
    }

    /**
     * The caller allocates the nested structures, and the native side fills them in place through
     * the reference.
     */
    MfgLibError getOperationInformation(WinOperationsInformation.ByReference operationsInfo) {
        int error = winLib.MfgLib_GetOperationInformation(handle, operationsInfo);
        MfgLibError mfgLibError = MfgLibError.fromNumber(error);
        LOGGER.info("MfgLib_GetOperationInformation('{}', '{}') = '{}'", handle, operationsInfo, mfgLibError);
        return mfgLibError;
    }

    MfgLibError getPhaseInformation(WinPhasesInformation.ByReference phasesInfo) {
        int error = winLib.MfgLib_GetPhaseInformation(handle, phasesInfo);
        MfgLibError mfgLibError = MfgLibError.fromNumber(error);
        LOGGER.info("MfgLib_GetPhaseInformation('{}', '{}') = '{}'", handle, phasesInfo, mfgLibError);
        return mfgLibError;
    }

    /**
     * The count arrives through an IntByReference and is copied into the caller's AtomicInteger,
     * which serves as an out-parameter. The copy happens before the result code is looked at, so a
     * failing call still overwrites the caller's value.
     */
    MfgLibError getTotalCommandNumbers(AtomicInteger number) {
        IntByReference commandNumberRef = new IntByReference();

        int error = winLib.MfgLib_GetTotalCommandNumbers(handle, commandNumberRef);
        number.set(commandNumberRef.getValue());

        MfgLibError mfgLibError = MfgLibError.fromNumber(error);
        LOGGER.info("MfgLib_GetTotalCommandNumbers('{}', '{}') = '{}'", handle, number, mfgLibError);
        return mfgLibError;
    }

    /**
     * Passes the enum's numeric value as the callback type. JNA keeps the native function pointer
     * valid only while the Callback object stays reachable, and callers keep these objects in
     * fields.
     */
    MfgLibError registerCallbackFunction(Globals.CallbackType cbType, Callback callback) {
        int error = winLib.MfgLib_RegisterCallbackFunction(handle, cbType.getValue(), callback);
        MfgLibError mfgLibError = MfgLibError.fromNumber(error);
        LOGGER.info("MfgLib_RegisterCallbackFunction('{}', '{}', '{}') = '{}'", handle, cbType, callback, mfgLibError);
        return mfgLibError;
    }

    MfgLibError unregisterCallbackFunction(Globals.CallbackType cbType, Callback callback) {
        int error = winLib.MfgLib_UnregisterCallbackFunction(handle, cbType.getValue(), callback);
        MfgLibError mfgLibError = MfgLibError.fromNumber(error);
        LOGGER.info("MfgLib_UnregisterCallbackFunction('{}', '{}', '{}') = '{}'", handle, cbType, callback, mfgLibError);
        return mfgLibError;
    }

    /**
     * Unlike the other calls it takes no handle; the caller supplies a buffer of maxSize for the
     * native side to write the version into.
     */
    MfgLibError getLibraryVersion(Pointer version, int maxSize) {
        int error = winLib.MfgLib_GetLibraryVersion(version, maxSize);
        MfgLibError mfgLibError = MfgLibError.fromNumber(error);
        LOGGER.info("MfgLib_UnregisterCallbackFunction('{}', '{}') = '{}'", version, maxSize, mfgLibError);
        return mfgLibError;
    }

    /**
     * Loads the library through the native loader, keyed by this class's package name and the
     * library name, and keeps the returned JNA proxy.
     */
    private void loadPrinoTroLib() {
        winLib = (WinPrinoTroLib_JNA) nativeLoader.loadLibraryJna(this.getClass().getPackage().getName(), DLLNAME, WinPrinoTroLib_JNA.class);
    }

    /**
     * Disposes the NativeLibrary found under the loader's library name, then drops the proxy and
     * requests a garbage collection. The weak reference only tells the log whether the proxy was
     * collected; nothing else depends on that result.
     */
    private void unloadPrinoTroLib() {
        LOGGER.info("Dispose and unload PrinoTro lib");
        NativeLibrary instance = NativeLibrary.getInstance(nativeLoader.getLibraryName(), WinPrinoTroLib_JNA.class.getClassLoader());
        instance.dispose();

        if (winLib != null) {
            WeakReference<WinPrinoTroLib_JNA> itRef = new WeakReference<>(winLib);
            winLib = null;

            Runtime.getRuntime().gc();

            if (itRef.get() != null) {
                LOGGER.warn("GC did collected the unloaded lib");
            } else {
                LOGGER.info("GC collected unloaded lib");
            }
        }
    }
}
