package net.dongliu.prettypb.rpc.server;

import net.dongliu.prettypb.rpc.common.TaskSet;
import net.dongliu.prettypb.rpc.info.MethodInfo;

/**
 * One decoded request waiting for, or running on, the executor.
 */
public class ServerCallTask implements TaskSet.Task {
    private final MethodInfo methodInfo;
    private final Object request;
    private final long start;
    private final int timeoutMs;
    private final int correlationId;
    private volatile boolean canceled;

    public ServerCallTask(MethodInfo methodInfo, Object request, long start, int timeoutMs,
                          int correlationId) {
        this.methodInfo = methodInfo;
        this.request = request;
        this.start = start;
        this.timeoutMs = timeoutMs;
        this.correlationId = correlationId;
    }

    @Override
    public int id() {
        return correlationId;
    }

    public MethodInfo getMethodInfo() {
        return methodInfo;
    }

    public Object getRequest() {
        return request;
    }

    public void cancel() {
        canceled = true;
    }

    public boolean canceled() {
        return canceled;
    }

    /**
     * True when the service allows timeouts, timeoutMs is positive and more than timeoutMs have
     * passed since start.
     */
    public boolean timeout() {
        return methodInfo.getServiceInfo().isAllowTimeout() && timeoutMs > 0
                && System.currentTimeMillis() - start > timeoutMs;
    }
}
