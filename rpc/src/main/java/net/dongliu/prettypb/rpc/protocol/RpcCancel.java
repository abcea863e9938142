/*
 * Holds the single field of a cancel frame, which the annotation-driven encoder and
 * ProtoBufDecoder write and read.
 */
package net.dongliu.prettypb.rpc.protocol;

import net.dongliu.prettypb.runtime.include.ProtoBean;
import net.dongliu.prettypb.runtime.include.ProtoField;
import net.dongliu.prettypb.runtime.include.ProtoType;

/**
 * Asks the server to drop the call with the same correlationId, without reply.
 */
@ProtoBean(name = "RpcCancel", protoPackage = "rpc")
public class RpcCancel {

    @ProtoField(idx = 1, type = ProtoType.UInt32, name = "correlationId", required = true)
    private int correlationId;

    /**
     * Turned on by the setter even when the id is 0, so presence is kept apart from the value.
     */
    private boolean _correlationId;

    public int getCorrelationId() {
        return correlationId;
    }

    public void setCorrelationId(int correlationId) {
        if (!_correlationId) _correlationId = true;
        this.correlationId = correlationId;
    }
}
