package com.raltania.common;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * Helpers for Spock tests for quickly accessing assets and paths.
 */
public class SpockUtil {

    /**
     * Interface for a closure that executes successive function calls that may or may not finish in some amount of
     * time. Executes throughput of a boolean check method while allowing intermediate "true" results to flag completion
     * of the operation.
     */
    public interface BooleanClosure {
        boolean call();
    }

    /**
     * Returns the current project's test asset directory.
     */
    public static File getTestAssets() {
        // The working-directory name is taken as the project name, so this resolves to the local
        // src/test/assets.
        String projectName = new File("").getAbsoluteFile().getName();
        return getTestAssets(projectName);
    }

    /**
     * Returns the target projects test asset directory.
     *
     * @param projectName Target project's name.
     */
    public static File getTestAssets(String projectName) {
        String proj = new File("").getAbsoluteFile().getName();
        File assetsFile;

        // Paths are relative and depend on the directory the tests run from: the project itself,
        // the tablo-android root, or a sibling module.
        if (proj.equals(projectName)) {
            assetsFile = new File("src/test/assets");
        }
        else if (proj.equals("tablo-android")) {
            assetsFile = new File(projectName + "/src/test/assets");
        }
        else {
            assetsFile = new File("../" + projectName + "/src/test/assets");
        }

        return assetsFile;
    }

    /**
     * Returns an asset file located in a specified directory.
     *
     * @param projectName Target project's name.
     * @param assetName   Name of asset to return.
     */
    public static File getTestAssetFile(String projectName, String assetName) {
        return new File(getTestAssets(projectName), assetName);
    }

    /**
     * Continually checks whether the closure returns "true" by running over a short ms timer. Useful for checking whether
     * an asynchronous method call returns some expected state. Having a short timeout allows the mock queue or main loop
     * to receive new data and yield a pass condition (where asynchronous event queues or such would be non-responsive to
     * immediate assertions).
     */
    public static boolean assertEventuallyTrue(BooleanClosure check) throws InterruptedException {
        return assertEventuallyTrue(check, 1000L);
    }

    /**
     * Continually checks whether the closure returns "true" by running over a short ms timer. Useful for checking whether
     * an asynchronous method call returns some expected state. Having a short timeout allows the mock queue or main loop
     * to receive new data and yield a pass condition (where asynchronous event queues or such would be non-responsive to
     * immediate assertions).
     */
    public static boolean assertEventuallyTrue(BooleanClosure check, long timeout) throws InterruptedException {
        return assertEventuallyTrue(check, timeout, TimeUnit.MILLISECONDS);
    }

    /**
     * Asserts operation within a timeout over a specified time period.
     *
     * @param check     Closure whose inner function returns "true" after operation completion.
     * @param timeout   Timeout period.
     * @param timeUnits Timeout time units.
     *
     * @throws InterruptedException If the thread is interrupted while waiting.
     */
    public static boolean assertEventuallyTrue(BooleanClosure check, long timeout, TimeUnit timeUnits)
            throws InterruptedException {

        long startTime = System.nanoTime();
        long nsInterval = timeUnits.toNanos(timeout);

        // The check is polled every 10 ms until it passes or the timeout elapses.
        while (System.nanoTime() - startTime < nsInterval) {
            if (check.call()) {
                break;
            }
            else {
                Thread.sleep(10L);
            }
        }

        // The check runs once more after the loop, so a pass at the deadline still counts. The
        // closure therefore runs at least twice, or once more after a success.
        return check.call();
    }
}
