// Stand-in for the DART2 framework's SettingsProxy: only the DART2 home folder that PrinoTroLibCtrl logs under.
package com.gigatronik.beds.settings;

import java.io.File;

public class SettingsProxy {
    private static final SettingsProxy INSTANCE = new SettingsProxy();

    public static SettingsProxy getInstance() {
        return INSTANCE;
    }

    public File getDart2HomePath() {
        return new File(System.getProperty("dart2.home", System.getProperty("user.dir")));
    }
}
