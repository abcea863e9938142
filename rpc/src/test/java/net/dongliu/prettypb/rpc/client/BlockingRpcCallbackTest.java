/*
 * Checks BlockingRpcCallback across threads: await returns once another thread has delivered a
 * value or an error, and throws TimeoutException when nothing arrives in time.
 */
package net.dongliu.prettypb.rpc.client;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.Test;

class BlockingRpcCallbackTest {

    @Test
    void awaitGivesTheValueTheExceptionOrTimesOut() throws Exception {
        BlockingRpcCallback finished = new BlockingRpcCallback();
        // The thread may finish before or after await starts, so await must handle a value already
        // set as well as one still to come.
        new Thread(() -> finished.onFinished("value")).start();
        finished.await(5000);
        assertEquals("value", finished.getValue());

        BlockingRpcCallback failed = new BlockingRpcCallback();
        IllegalStateException error = new IllegalStateException();
        new Thread(() -> failed.onError(error)).start();
        failed.await(5000);
        assertSame(error, failed.getException());
        // After an error, no value is set.
        assertNull(failed.getValue());

        // No thread ever completes this callback, so the 10 ms wait has to run out.
        assertThrows(TimeoutException.class, () -> new BlockingRpcCallback().await(10));
    }
}
