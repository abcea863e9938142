/*
 * Wraps one Netty channel and builds response and error frames for it. Each reply is a new
 * WirePayload passed to writeAndFlush, so it goes through the pipeline's encoders from the tail
 * end.
 */
package net.dongliu.prettypb.rpc.server;

import io.netty.channel.Channel;

import net.dongliu.prettypb.rpc.protocol.RpcError;
import net.dongliu.prettypb.rpc.protocol.RpcResponse;
import net.dongliu.prettypb.rpc.protocol.WirePayload;
import net.dongliu.prettypb.runtime.ProtoBufEncoder;

/**
 * One client connection; replies are written to it as WirePayloads.
 */
public class RpcServerChannel {
    /**
     * Replies are written with writeAndFlush, which Netty runs on the channel's event loop even
     * when called from an executor thread.
     */
    private final Channel channel;

    public RpcServerChannel(Channel channel) {
        this.channel = channel;
    }

    /**
     * The result is encoded by its own class's annotations, which are those of responseType.
     */
    public void sendRpcResponse(int correlationId, Object result, Class<?> responseType) {
        // The correlation id is copied from the request so the client can match the reply.
        RpcResponse rpcResponse = new RpcResponse();
        rpcResponse.setCorrelationId(correlationId);
        rpcResponse.setResponseBytes(ProtoBufEncoder.toBytes(result));
        WirePayload payload = new WirePayload();
        payload.setRpcResponse(rpcResponse);
        channel.writeAndFlush(payload);
    }

    /**
     * Same path as sendRpcResponse, but it sets the error field of the payload.
     */
    public void sendRpcError(int correlationId, String errorMessage) {
        RpcError rpcError = new RpcError();
        rpcError.setCorrelationId(correlationId);
        rpcError.setErrorMessage(errorMessage);
        WirePayload payload = new WirePayload();
        payload.setRpcError(rpcError);
        channel.writeAndFlush(payload);
    }
}
