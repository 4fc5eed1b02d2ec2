// Stand-in for the DART2 framework's NativeLoader: loads a native library shipped as a classpath resource through JNA.
package com.gigatronik.dart2.bosch.service.nativeloader;

import com.sun.jna.Library;
import com.sun.jna.Native;

import java.io.IOException;
import java.io.UncheckedIOException;

public class NativeLoader {
    private String libraryName;

    public Library loadLibraryJna(String packageName, String libName, Class<? extends Library> jnaInterface) {
        if (libraryName == null) {
            String resource = "/" + packageName.replace('.', '/') + "/" + System.mapLibraryName(libName);
            try {
                libraryName = Native.extractFromResourcePath(resource, jnaInterface.getClassLoader()).getAbsolutePath();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return Native.load(libraryName, jnaInterface);
    }

    public String getLibraryName() {
        return libraryName;
    }
}
