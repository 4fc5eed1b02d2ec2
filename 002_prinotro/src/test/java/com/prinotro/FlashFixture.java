/*
 * Builds the on-disk setup the controller tests need: a temporary DART2 home with a logs folder
 * and zero-filled image files, and a UCL XML list. It also offers a poll that waits for a run to
 * leave the running state, and a reader for the run's log. Construct it first, because it creates
 * the files the CMD entries name and points the dart2.home property at the folder that
 * SettingsProxy reads. ucl and log then resolve against that same home.
 */
package com.prinotro;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

final class FlashFixture {
    /**
     * Three BootStrap commands; the boot and load entries name u-boot.imx and zImage, which the
     * constructor writes.
     */
    static final String BOOTSTRAP =
            "<CMD state=\"BootStrap\" type=\"boot\" body=\"BootStrap\" file=\"u-boot.imx\">Loading U-boot</CMD>"
            + "<CMD state=\"BootStrap\" type=\"load\" file=\"zImage\">Loading Kernel</CMD>"
            + "<CMD state=\"BootStrap\" type=\"jump\">Jumping to OS image</CMD>";
    /**
     * Three Updater commands; only the first names a file (rootfs.tar, 5000 bytes), and the other
     * two carry shell bodies.
     */
    static final String UPDATER =
            "<CMD state=\"Updater\" type=\"push\" body=\"pipe tar -x -C /mnt\" file=\"rootfs.tar\">Sending rootfs</CMD>"
            + "<CMD state=\"Updater\" type=\"push\" body=\"$ sync\">Syncing</CMD>"
            + "<CMD state=\"Updater\" type=\"push\" body=\"$ echo Update Complete!\">Done</CMD>";
    /**
     * Upper bound for waitWhileRunning; once it passes, the status is returned even if it is still
     * running.
     */
    private static final long DEADLINE_MILLISECONDS = 20000;

    final Path home;

    FlashFixture(Path home) throws IOException {
        this.home = home;
        Files.createDirectories(home.resolve("logs"));
        Files.write(home.resolve("u-boot.imx"), new byte[3000]);
        Files.write(home.resolve("zImage"), new byte[4000]);
        Files.write(home.resolve("rootfs.tar"), new byte[5000]);
        // The property is process-wide, so the most recently constructed fixture decides the home
        // for every controller in the JVM.
        System.setProperty("dart2.home", home.toString());
    }

    String ucl(String listName, String commands) throws IOException {
        Path ucl = home.resolve(listName + ".xml");
        // CFG maps each state name used by the CMD entries to a device with USB vendor and product
        // IDs; the LIST name is what initializeOperation's second argument selects.
        String text = "<UCL><CFG>"
                + "<STATE name=\"BootStrap\" dev=\"MX6D\" vid=\"15A2\" pid=\"0061\"/>"
                + "<STATE name=\"Updater\" dev=\"MSC\" vid=\"066F\" pid=\"37FF\"/>"
                + "</CFG><LIST name=\"" + listName + "\">" + commands + "</LIST></UCL>";
        Files.write(ucl, text.getBytes(StandardCharsets.UTF_8));
        return ucl.toString();
    }

    static int waitWhileRunning(PrinoTroLibCtrl ctrl) throws InterruptedException {
        long deadline = System.currentTimeMillis() + DEADLINE_MILLISECONDS;
        // The status is checked every 20 ms, and it is read once more after the loop so the caller
        // gets the latest value.
        while (ctrl.getOperationStatus() == PrinoTroLibCtrl.STATUS_EXECUTE_RUNNING
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        return ctrl.getOperationStatus();
    }

    String log() throws IOException {
        try (Stream<Path> files = Files.list(home.resolve("logs"))) {
            // Takes the first file in logs whose name has the controller's prefix; with several
            // matches, Files.list order, which is unspecified, decides.
            Path log = files.filter(f -> f.getFileName().toString().startsWith(PrinoTroLibCtrl.LOG_FILE_NAME_PREFIX))
                    .findFirst().orElseThrow(() -> new IOException("no log file"));
            return new String(Files.readAllBytes(log), StandardCharsets.UTF_8);
        }
    }
}
