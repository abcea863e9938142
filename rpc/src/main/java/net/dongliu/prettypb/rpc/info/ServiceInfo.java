/*
 * Builds a service description by reflecting over an interface annotated with ProtoService,
 * turning each ProtoMethod-annotated method into a MethodInfo keyed by its proto name. inspect
 * creates the MethodInfo objects first, then the ServiceInfo that owns the map, and finally links
 * each method back to that service. The implementation object and the timeout flag are supplied
 * later through setters, and getMethodMap returns the same map instance the service holds.
 */
package net.dongliu.prettypb.rpc.info;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import net.dongliu.prettypb.runtime.include.ProtoMethod;
import net.dongliu.prettypb.runtime.include.ProtoService;

/**
 * Service information.
 */
public class ServiceInfo {
    private final String packageName;
    private String name;
    private Object impl;
    private boolean async;
    private boolean allowTimeout;
    private final Map<String, MethodInfo> methodMap;

    public ServiceInfo(String packageName, String name, boolean async,
            Map<String, MethodInfo> methodMap) {
        this.packageName = packageName;
        this.name = name;
        this.async = async;
        this.methodMap = methodMap;
    }

    /**
     * @param interfaceClass the service interface class
     * @return a serviceInfo instance.
     */
    public static ServiceInfo inspect(Class<?> interfaceClass) {
        Method[] methods = interfaceClass.getDeclaredMethods();
        // The interface must carry ProtoService. Otherwise this is null, and the dereference below
        // or at construction throws NullPointerException.
        ProtoService protoService = interfaceClass.getAnnotation(ProtoService.class);
        Map<String, MethodInfo> methodMap = new HashMap<>();
        for (Method method : methods) {
            ProtoMethod protoMethod = method.getAnnotation(ProtoMethod.class);
            if (protoMethod != null) {
                Class<?> requestType;
                Class<?> responseType;
                Class<?>[] parameterTypes = method.getParameterTypes();
                // An async method takes the request plus a generic second parameter whose first
                // type argument is the response. For example, ping(Req r, X<Resp> done) gives Req
                // and Resp. A raw second parameter fails the ParameterizedType cast, and a
                // wildcard or type-variable argument fails the Class cast.
                if (protoService.async()) {
                    // async function should give a async response object as parameter
                    if (parameterTypes.length != 2) {
                        throw new RuntimeException(
                                "Service method have more than one parameter");
                    }
                    requestType = parameterTypes[0];
                    Type[] type = method.getGenericParameterTypes();
                    ParameterizedType ptype = (ParameterizedType) type[1];
                    responseType = (Class) ptype.getActualTypeArguments()[0];
                } else {
                    // A synchronous method takes exactly the request, and its return type is the
                    // response class.
                    if (parameterTypes.length != 1) {
                        throw new RuntimeException(
                                "Service method have more than one parameter");
                    }
                    requestType = parameterTypes[0];
                    responseType = method.getReturnType();
                }

                MethodInfo smInfo = new MethodInfo(protoMethod.name(), method, null,
                        requestType, responseType);

                // If two methods share a proto name, the later one replaces the earlier. The
                // outcome depends on getDeclaredMethods order, which is unspecified.
                methodMap.put(protoMethod.name(), smInfo);
            }
        }

        ServiceInfo serviceInfo = new ServiceInfo(protoService.protoPackage(), protoService.name(),
                protoService.async(), methodMap);

        // The back-link can only be made here, because the ServiceInfo needs the finished map
        // before it can be constructed.
        for (MethodInfo methodInfo : methodMap.values()) {
            methodInfo.setServiceInfo(serviceInfo);
        }
        return serviceInfo;
    }

    /**
     * @return package name
     */
    public String getPackageName() {
        return packageName;
    }

    public String getName() {
        return name;
    }

    public String getFullName() {
        // With package "demo" and name "Echo" this returns "demo.Echo". A null or empty package
        // yields just "Echo".
        if (packageName != null && !packageName.isEmpty()) {
            return this.packageName + "." + this.name;
        } else {
            return name;
        }
    }

    public void setImpl(Object impl) {
        this.impl = impl;
    }

    public Object getImpl() {
        return impl;
    }

    public boolean isAsync() {
        return async;
    }

    /**
     * Returns null when no method has this proto name.
     */
    public MethodInfo getMethodInfo(String name) {
        return methodMap.get(name);
    }

    public Map<String, MethodInfo> getMethodMap() {
        return methodMap;
    }

    public boolean isAllowTimeout() {
        // False unless setAllowTimeout has been called, since neither the constructor nor inspect
        // sets it.
        return allowTimeout;
    }

    public void setAllowTimeout(boolean allowTimeout) {
        this.allowTimeout = allowTimeout;
    }

}
