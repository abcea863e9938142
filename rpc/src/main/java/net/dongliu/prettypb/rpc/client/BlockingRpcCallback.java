/*
 * Lets a caller block until an asynchronous rpc call ends: onFinished or onError stores the
 * outcome and opens a one-shot latch, and await waits on that latch before getValue or
 * getException are read.
 */
package net.dongliu.prettypb.rpc.client;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.dongliu.prettypb.runtime.include.RpcCallback;

/**
 * rpc callback for blocking call
 *
 */
public class BlockingRpcCallback implements RpcCallback<Object> {
    private volatile Object value;
    private volatile Exception exception;
    /**
     * Count of one, so the first callback releases all waiters.
     */
    private CountDownLatch countDownLatch = new CountDownLatch(1);

    @Override
    public void onFinished(Object value) {
        this.value = value;
        this.countDownLatch.countDown();

    }

    @Override
    public void onError(Exception exception) {
        // Cleared so that getValue reads null after an error.
        this.value = null;
        this.exception = exception;
        this.countDownLatch.countDown();
    }

    public Object getValue() {
        return value;
    }

    public Exception getException() {
        return exception;
    }

    /**
     * callTimeout is in milliseconds, so 3000 waits three seconds before throwing
     * TimeoutException.
     */
    public void await(int callTimeout) throws InterruptedException, TimeoutException {
        if (!this.countDownLatch.await(callTimeout, TimeUnit.MILLISECONDS)) {
            throw new TimeoutException();
        }
    }
}
