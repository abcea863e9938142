/*
 * Holds the reflection data for one RPC method: its proto name, interface method and request and
 * response classes. The implementing method and the owning service are filled in after
 * construction through setters.
 */
package net.dongliu.prettypb.rpc.info;

import java.lang.reflect.Method;

public class MethodInfo {

    private final String name;

    private final Method interfaceMethod;
    /**
     * Not final because ServiceInfo.inspect passes null here, and the implementing method is
     * supplied later through setImplMethod.
     */
    private Method implMethod;
    private final Class<?> requestType;
    private final Class<?> responseType;
    /**
     * Set by ServiceInfo.inspect once the service exists. Until then getFullName and
     * getServiceName throw NullPointerException.
     */
    private ServiceInfo serviceInfo;

    public MethodInfo(String name, Method interfaceMethod, Method implMethod,
            Class<?> requestType, Class<?> responseType) {
        this.name = name;
        this.interfaceMethod = interfaceMethod;
        this.implMethod = implMethod;
        this.requestType = requestType;
        this.responseType = responseType;
    }

    public String getName() {
        return name;
    }

    public String getFullName() {
        // Uses the service's short name, not its package-qualified one, so service "Echo" and
        // method "ping" give "Echo.ping".
        return serviceInfo.getName() + "." + name;
    }

    public String getServiceName() {
        return serviceInfo.getName();
    }

    public ServiceInfo getServiceInfo() {
        return serviceInfo;
    }

    public Method getInterfaceMethod() {
        return interfaceMethod;
    }

    public void setImplMethod(Method implMethod) {
        this.implMethod = implMethod;
    }

    public Method getImplMethod() {
        return implMethod;
    }

    public Class<?> getRequestType() {
        return requestType;
    }

    public Class<?> getResponseType() {
        return responseType;
    }

    public void setServiceInfo(ServiceInfo serviceInfo) {
        this.serviceInfo = serviceInfo;
    }
}
