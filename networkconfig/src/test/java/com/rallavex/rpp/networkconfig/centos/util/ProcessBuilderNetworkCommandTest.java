/*
 * Reuses one command object for two runs to check that waitFor and getExitCode reflect the second
 * process, not the first.
 */
package com.rallavex.rpp.networkconfig.centos.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ProcessBuilderNetworkCommandTest {

    @Test(timeout = 20000)
    public void reusedCommandWaitsForItsNewRun() {
        NetworkCommand command = ProcessBuilderNetworkCommandFactory.INSTANCE.getInstance();
        command.setCommandToExecute("/bin/sh", "-c", "exit 3");
        command.execute();
        command.waitFor();
        assertEquals(Integer.valueOf(3), command.getExitCode());
        command.close();

        // The second run sleeps a second, so a waitFor that returned at once would still see exit
        // code 3 instead of 0. The test timeout stops a hang.
        command.setCommandToExecute("/bin/sh", "-c", "sleep 1; exit 0");
        command.execute();
        command.waitFor();
        assertEquals(Integer.valueOf(0), command.getExitCode());
        command.close();
    }
}
