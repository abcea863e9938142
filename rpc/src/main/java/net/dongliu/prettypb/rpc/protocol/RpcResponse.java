/*
 * Holds a response frame for the annotation-driven codec. Both fields are required, so a reply
 * without result bytes fails to decode.
 */
package net.dongliu.prettypb.rpc.protocol;

import net.dongliu.prettypb.runtime.include.ProtoBean;
import net.dongliu.prettypb.runtime.include.ProtoField;
import net.dongliu.prettypb.runtime.include.ProtoType;

/**
 * The encoded result of the call with the same correlationId.
 */
@ProtoBean(name = "RpcResponse", protoPackage = "rpc")
public class RpcResponse {

    @ProtoField(idx = 1, type = ProtoType.UInt32, name = "correlationId", required = true)
    private int correlationId;

    /**
     * Holds the result already encoded; the receiver decodes it with the result's own class, as
     * Example does with Response.
     */
    @ProtoField(idx = 2, type = ProtoType.Bytes, name = "responseBytes", required = true)
    private byte[] responseBytes;

    /**
     * Set by setCorrelationId even for 0, so an id of 0 counts as present.
     */
    private boolean _correlationId;

    /**
     * Set by setResponseBytes even when it is given null.
     */
    private boolean _responseBytes;

    public int getCorrelationId() {
        return correlationId;
    }

    public void setCorrelationId(int correlationId) {
        if (!_correlationId) _correlationId = true;
        this.correlationId = correlationId;
    }

    public byte[] getResponseBytes() {
        return responseBytes;
    }

    public void setResponseBytes(byte[] responseBytes) {
        if (!_responseBytes) _responseBytes = true;
        this.responseBytes = responseBytes;
    }
}
