// Stand-in for the DART2 framework's SettingsFactory: only the DART2 home folder that 001's PrinoTroLibCtrl logs under.
package com.gigatronik.dart2.framework.settings;

import com.gigatronik.beds.settings.SettingsProxy;

import java.io.File;

public class SettingsFactory {
    private static final SettingsFactory INSTANCE = new SettingsFactory();

    public static SettingsFactory getInstance() {
        return INSTANCE;
    }

    public File getDart2HomePath() {
        return SettingsProxy.getInstance().getDart2HomePath();
    }
}
