/*
 * Holds an error frame's two fields for the annotation-driven codec; only correlationId is
 * required, so a missing message still decodes.
 */
package net.dongliu.prettypb.rpc.protocol;

import net.dongliu.prettypb.runtime.include.ProtoBean;
import net.dongliu.prettypb.runtime.include.ProtoField;
import net.dongliu.prettypb.runtime.include.ProtoType;

/**
 * The failure of the call with the same correlationId.
 */
@ProtoBean(name = "RpcError", protoPackage = "rpc")
public class RpcError {

    @ProtoField(idx = 1, type = ProtoType.UInt32, name = "correlationId", required = true)
    private int correlationId;

    @ProtoField(idx = 2, type = ProtoType.String, name = "errorMessage")
    private String errorMessage;

    /**
     * Set by setCorrelationId whatever the value, so an id of 0 still counts as set.
     */
    private boolean _correlationId;

    /**
     * Set by setErrorMessage even when it is given null; getErrorMessage then returns null.
     */
    private boolean _errorMessage;

    public int getCorrelationId() {
        return correlationId;
    }

    public void setCorrelationId(int correlationId) {
        if (!_correlationId) _correlationId = true;
        this.correlationId = correlationId;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        if (!_errorMessage) _errorMessage = true;
        this.errorMessage = errorMessage;
    }
}
