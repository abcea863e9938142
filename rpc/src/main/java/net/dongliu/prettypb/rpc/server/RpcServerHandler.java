/*
 * Sits in the Netty pipeline as a decoder that takes RPC requests and cancels out of each
 * WirePayload and forwards any other payload unchanged. A request is resolved to a service and
 * method through RpcServiceRegistry, and its bytes are decoded to the method's request type. The
 * resulting ServerCallTask is recorded in a per-connection TaskSet and then run on the shared
 * executor. Replies, errors and cancels all pass through that TaskSet by correlation id, so it is
 * the state shared between the Netty thread and the executor threads. When the connection ends or
 * fails, the channel is dropped from the channel registry and the set is closed.
 */
package net.dongliu.prettypb.rpc.server;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageDecoder;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;

import net.dongliu.prettypb.rpc.info.MethodInfo;
import net.dongliu.prettypb.rpc.info.ServiceInfo;
import net.dongliu.prettypb.rpc.common.TaskSet;
import net.dongliu.prettypb.rpc.exception.ServiceException;
import net.dongliu.prettypb.rpc.protocol.RpcCancel;
import net.dongliu.prettypb.rpc.protocol.RpcRequest;
import net.dongliu.prettypb.rpc.protocol.WirePayload;
import net.dongliu.prettypb.runtime.ExtensionRegistry;
import net.dongliu.prettypb.runtime.ProtoBufDecoder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * handle data transfer with rpc client
 */
public class RpcServerHandler extends MessageToMessageDecoder<WirePayload> {
    private static Logger logger = LoggerFactory.getLogger(RpcServerHandler.class);

    private final RpcServerChannel rpcServerChannel;

    private final RpcServiceRegistry rpcServiceRegistry;
    private final ThreadPoolExecutor rpcServiceExecutor;
    private final RpcServerChannelRegistry rpcServerChannelRegistry;
    private final ExtensionRegistry extensionRegistry;

    /**
     * Tasks of this connection, looked up by correlation id; touched from the Netty thread on
     * request and cancel, and from executor or future-completion threads when replying.
     */
    private final TaskSet<ServerCallTask> taskSet = new TaskSet<>();

    public RpcServerHandler(RpcServerChannel rpcServerChannel, RpcServiceRegistry rpcServiceRegistry,
                            ThreadPoolExecutor rpcServiceExecutor,
                            RpcServerChannelRegistry rpcServerChannelRegistry, ExtensionRegistry extensionRegistry) {
        this.rpcServerChannelRegistry = rpcServerChannelRegistry;
        this.rpcServerChannel = rpcServerChannel;
        this.rpcServiceRegistry = rpcServiceRegistry;
        this.rpcServiceExecutor = rpcServiceExecutor;
        this.extensionRegistry = extensionRegistry;
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, WirePayload msg, List<Object> out) throws Exception {
        // Requests and cancels are consumed here and add nothing to out, so later handlers only
        // see other payload kinds.
        if (msg.hasRpcRequest()) {
            onRequest(msg.getRpcRequest());
        } else if (msg.hasRpcCancel()) {
            cancel(msg.getRpcCancel());
        } else {
            // pass other messages on to the next handler
            out.add(msg);
        }
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        super.channelInactive(ctx);
        rpcServerChannelRegistry.removeRpcServerChannel(rpcServerChannel);
        onClose();
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        logger.warn("Exception caught during RPC operation.", cause);
        // Any failure closes the connection, including a ServiceException thrown from onRequest,
        // which Netty wraps in a DecoderException and reports here.
        ctx.close();
        onClose();
    }

    public RpcServerChannelRegistry getRpcServerChannelRegistry() {
        return rpcServerChannelRegistry;
    }

    public void onRequest(RpcRequest rpcRequest) {
        // Taken on arrival, before lookup and decoding, and handed to the task together with the
        // client's timeout, so the timeout check sees the time since arrival, including time spent
        // queued.
        final long start = System.currentTimeMillis();
        final int correlationId = rpcRequest.getCorrelationId();
        final ServiceInfo serviceInfo;
        // With a package the full-name map is used, e.g. package "foo" and identifier "Bar" look
        // up "foo.Bar"; without one the short-name map is used, where the latest registration of a
        // repeated short name wins.
        if (rpcRequest.hasServicePackage()) {
            serviceInfo = rpcServiceRegistry.resolveService(rpcRequest.getServicePackage(),
                    rpcRequest.getServiceIdentifier());
        } else {
            serviceInfo = rpcServiceRegistry.simpleResolveService(rpcRequest.getServiceIdentifier());
        }
        // Each lookup or decoding failure answers with an error for this correlation id and
        // returns before a task is created, so nothing enters the set.
        if (serviceInfo == null) {
            //service not found
            final String errorMessage = "Unknown Service: " + rpcRequest.getServiceIdentifier();
            logger.error("service not found: {}", rpcRequest.getServiceIdentifier());
            rpcServerChannel.sendRpcError(correlationId, errorMessage);
            return;
        }
        final MethodInfo methodInfo = serviceInfo.getMethodInfo(rpcRequest.getMethodIdentifier());
        if (methodInfo == null) {
            // method not found
            final String errorMessage = "Unknown Method: " + rpcRequest.getMethodIdentifier();
            logger.error("rpc method not found: {}", rpcRequest.getMethodIdentifier());
            rpcServerChannel.sendRpcError(correlationId, errorMessage);
            return;
        }
        final byte[] requestData = rpcRequest.getRequestBytes();
        final Object request;
        try {
            request = ProtoBufDecoder.fromBytes(methodInfo.getRequestType(), requestData, extensionRegistry);
        } catch (RuntimeException e) {
            final String errorMessage = "Invalid request protobuf:" + e.getMessage();
            logger.error("invalid request protobuf", e);
            rpcServerChannel.sendRpcError(correlationId, errorMessage);
            return;
        }
        final ServerCallTask task = new ServerCallTask(methodInfo, request, start,
                rpcRequest.getTimeoutMs(), correlationId);
        // The task is recorded before submission so that a cancel arriving while it waits in the
        // queue can find it; if the set refuses it, the exception leaves decode and ends in
        // exceptionCaught.
        if (taskSet.add(task)) {
            submit(task);
        } else {
            throw new ServiceException("add task failed");
        }
    }

    private void submit(ServerCallTask task) {
        try {
            rpcServiceExecutor.submit(new TaskRunnable(task));
        } catch (RejectedExecutionException e) {
            // A full or shut-down executor becomes an error reply, sent through the same consume
            // path as a finished call.
            taskSet.consume(task.id(), t -> rpcServerChannel.sendRpcError(t.id(),
                    "too many request to service"));
        }
    }

    private class TaskRunnable implements Runnable {
        private final ServerCallTask task;

        TaskRunnable(ServerCallTask task) {
            this.task = task;
        }

        @Override
        public void run() {
            // A canceled task is consumed here without any reply and without invoking the
            // implementation.
            if (task.canceled()) {
                taskSet.consume(task.id());
                return;
            }
            if (task.timeout()) {
                // task timeout, do not call impl
                sendError("Rpc call time out");
                return;
            }
            final MethodInfo methodInfo = task.getMethodInfo();
            final ServiceInfo serviceInfo = methodInfo.getServiceInfo();
            // Async services return a ListenableFuture and reply when it completes, on the thread
            // that completes it; sync services reply from this executor thread.
            if (serviceInfo.isAsync()) {
                try {
                    ListenableFuture result = (ListenableFuture) methodInfo.getImplMethod()
                            .invoke(serviceInfo.getImpl(), task.getRequest());
                    Futures.addCallback(result, new FutureCallback() {
                        @Override
                        public void onSuccess(Object result) {
                            sendResponse(result, methodInfo.getResponseType());
                        }

                        @Override
                        public void onFailure(Throwable t) {
                            sendError(t.getMessage());
                            logger.error("service service method execute failed", t);
                        }
                    });
                } catch (IllegalAccessException | InvocationTargetException e) {
                    sendError(e.getMessage());
                    logger.error("call service method failed", e);
                }
            } else {
                try {
                    Object result = methodInfo.getImplMethod()
                            .invoke(serviceInfo.getImpl(), task.getRequest());

                    sendResponse(result, methodInfo.getResponseType());
                } catch (IllegalAccessException | InvocationTargetException e) {
                    sendError(e.getMessage());
                    logger.error("call service method failed", e);
                } catch (Throwable t) {
                    sendError(t.getMessage());
                    logger.error("service service method execute failed", t);
                }
            }
        }

        /**
         * Both reply helpers go through consume with this task's id, the same path cancel uses, so
         * replies and cancels for one correlation id meet at a single entry in the set.
         */
        private void sendError(String error) {
            taskSet.consume(task.id(), t -> rpcServerChannel.sendRpcError(t.id(), error));
        }

        private void sendResponse(Object result, Class responseType) {
            taskSet.consume(task.id(), t -> rpcServerChannel.sendRpcResponse(t.id(), result, responseType));
        }
    }

    public void cancel(RpcCancel rpcCancel) {
        // Marks the task with the given correlation id canceled, which TaskRunnable checks before
        // invoking the implementation.
        taskSet.consume(rpcCancel.getCorrelationId(), this::cancelFromExecutor);
    }

    private void cancelFromExecutor(ServerCallTask task) {
        task.cancel();
    }

    /**
     * Reached from both channelInactive and exceptionCaught; closing the set ends tracking of this
     * connection's pending tasks.
     */
    public void onClose() {
        logger.debug("rpc channel closed.");
        taskSet.close();
    }

}
