/*
 * Wraps the four kinds of frame as optional nested messages, field numbers 1 to 4. Nothing in the
 * bean enforces that only one is set. Each setter call turns on its flag, and the has methods also
 * require a non-null value.
 */
package net.dongliu.prettypb.rpc.protocol;

import net.dongliu.prettypb.runtime.include.ProtoBean;
import net.dongliu.prettypb.runtime.include.ProtoField;
import net.dongliu.prettypb.runtime.include.ProtoType;

/**
 * One frame on the connection: exactly one of its fields is set.
 */
@ProtoBean(name = "WirePayload", protoPackage = "rpc")
public class WirePayload {

    /**
     * Left null when the frame holds another kind; getters return null for unset kinds.
     */
    @ProtoField(idx = 1, type = ProtoType.Message, name = "rpcRequest")
    private RpcRequest rpcRequest;

    @ProtoField(idx = 2, type = ProtoType.Message, name = "rpcResponse")
    private RpcResponse rpcResponse;

    @ProtoField(idx = 3, type = ProtoType.Message, name = "rpcError")
    private RpcError rpcError;

    @ProtoField(idx = 4, type = ProtoType.Message, name = "rpcCancel")
    private RpcCancel rpcCancel;

    /**
     * Set once setRpcRequest runs, even with null, and never cleared.
     */
    private boolean _rpcRequest;

    private boolean _rpcResponse;

    private boolean _rpcError;

    private boolean _rpcCancel;

    public RpcRequest getRpcRequest() {
        return rpcRequest;
    }

    public void setRpcRequest(RpcRequest rpcRequest) {
        if (!_rpcRequest) _rpcRequest = true;
        this.rpcRequest = rpcRequest;
    }

    public RpcResponse getRpcResponse() {
        return rpcResponse;
    }

    public void setRpcResponse(RpcResponse rpcResponse) {
        if (!_rpcResponse) _rpcResponse = true;
        this.rpcResponse = rpcResponse;
    }

    public RpcError getRpcError() {
        return rpcError;
    }

    public void setRpcError(RpcError rpcError) {
        if (!_rpcError) _rpcError = true;
        this.rpcError = rpcError;
    }

    public RpcCancel getRpcCancel() {
        return rpcCancel;
    }

    public void setRpcCancel(RpcCancel rpcCancel) {
        if (!_rpcCancel) _rpcCancel = true;
        this.rpcCancel = rpcCancel;
    }

    /**
     * False both when the setter never ran and when it was given null.
     */
    public boolean hasRpcRequest() {
        return _rpcRequest && rpcRequest != null;
    }

    /**
     * Same rule as hasRpcRequest, for the cancel field.
     */
    public boolean hasRpcCancel() {
        return _rpcCancel && rpcCancel != null;
    }
}
