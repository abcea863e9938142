/*
 * Holds the fields of a request frame for the annotation-driven codec. The four fields marked
 * required must be on the wire, or ProtoBufDecoder throws "Required field absent". timeoutMs and
 * servicePackage may be left out.
 */
package net.dongliu.prettypb.rpc.protocol;

import net.dongliu.prettypb.runtime.include.ProtoBean;
import net.dongliu.prettypb.runtime.include.ProtoField;
import net.dongliu.prettypb.runtime.include.ProtoType;

/**
 * A call of methodIdentifier on serviceIdentifier; servicePackage, when set, makes the service
 * name full. A timeoutMs of 0 means no timeout.
 */
@ProtoBean(name = "RpcRequest", protoPackage = "rpc")
public class RpcRequest {

    /**
     * UInt32 is read into a Java int, so a wire value of 4294967295 arrives as -1.
     */
    @ProtoField(idx = 1, type = ProtoType.UInt32, name = "correlationId", required = true)
    private int correlationId;

    @ProtoField(idx = 2, type = ProtoType.String, name = "serviceIdentifier", required = true)
    private String serviceIdentifier;

    @ProtoField(idx = 3, type = ProtoType.String, name = "methodIdentifier", required = true)
    private String methodIdentifier;

    @ProtoField(idx = 4, type = ProtoType.Bytes, name = "requestBytes", required = true)
    private byte[] requestBytes;

    /**
     * When the field is left out it stays 0. ServerCallTask times out only for timeoutMs > 0, so a
     * wire value of 2^31 or more, read as negative, never times out.
     */
    @ProtoField(idx = 5, type = ProtoType.UInt32, name = "timeoutMs")
    private int timeoutMs;

    @ProtoField(idx = 6, type = ProtoType.String, name = "servicePackage")
    private String servicePackage;

    /**
     * Each underscore flag records that its setter ran at least once, even with 0 or null; the
     * setters never clear them.
     */
    private boolean _correlationId;

    private boolean _serviceIdentifier;

    private boolean _methodIdentifier;

    private boolean _requestBytes;

    private boolean _timeoutMs;

    private boolean _servicePackage;

    public int getCorrelationId() {
        return correlationId;
    }

    public void setCorrelationId(int correlationId) {
        if (!_correlationId) _correlationId = true;
        this.correlationId = correlationId;
    }

    public String getServiceIdentifier() {
        return serviceIdentifier;
    }

    public void setServiceIdentifier(String serviceIdentifier) {
        if (!_serviceIdentifier) _serviceIdentifier = true;
        this.serviceIdentifier = serviceIdentifier;
    }

    public String getMethodIdentifier() {
        return methodIdentifier;
    }

    public void setMethodIdentifier(String methodIdentifier) {
        if (!_methodIdentifier) _methodIdentifier = true;
        this.methodIdentifier = methodIdentifier;
    }

    public byte[] getRequestBytes() {
        return requestBytes;
    }

    public void setRequestBytes(byte[] requestBytes) {
        if (!_requestBytes) _requestBytes = true;
        this.requestBytes = requestBytes;
    }

    public int getTimeoutMs() {
        return timeoutMs;
    }

    public void setTimeoutMs(int timeoutMs) {
        if (!_timeoutMs) _timeoutMs = true;
        this.timeoutMs = timeoutMs;
    }

    public String getServicePackage() {
        return servicePackage;
    }

    public void setServicePackage(String servicePackage) {
        if (!_servicePackage) _servicePackage = true;
        this.servicePackage = servicePackage;
    }

    /**
     * Passing null to setServicePackage turns the flag on, yet this still returns false: it needs
     * both a setter call and a non-null value.
     */
    public boolean hasServicePackage() {
        return _servicePackage && servicePackage != null;
    }
}
