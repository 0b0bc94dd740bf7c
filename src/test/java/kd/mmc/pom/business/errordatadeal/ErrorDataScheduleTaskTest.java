/*
 * Both log clean-up tasks: an old success log goes, a recent one stays, the A and B error logs
 * are rolled back (their records and the logs gone), and a record that no log names stays.
 */
package kd.mmc.pom.business.errordatadeal;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.util.Arrays;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.schedule.executor.AbstractTask;
import kd.mmc.pom.Example;

class ErrorDataScheduleTaskTest {

    private static void assertCleanedUp(AbstractTask task, String logEntity) {
        DynamicObject[] seeded = Example.seedLogs(logEntity);
        task.execute(new RequestContext(), new HashMap<>());
        Object[] stays = Arrays.stream(seeded).map(Example::stored).toArray();
        // old C, recent C, A, B, the records named by A and B, the record named by none
        assertArrayEquals(new Object[] {false, true, false, false, false, false, true}, stays);
    }

    @Test
    void directSendTaskDeletesOldSuccessLogsAndRollsBackErrorLogs() {
        assertCleanedUp(new DerictSendErrorDataScheduleTask(), "pom_directsend_log");
    }

    @Test
    void moveMaterialsTaskDeletesOldSuccessLogsAndRollsBackErrorLogs() {
        assertCleanedUp(new MoveMaterialsErrorDataScheduleTask(), "pom_movematerials_log");
    }
}
