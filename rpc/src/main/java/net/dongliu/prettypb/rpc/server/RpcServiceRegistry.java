/*
 * Keeps registered service implementations in two maps, one keyed by the package-qualified name
 * and one by the short name, and resolves incoming requests against them. Registering inspects the
 * implementation's annotated interface and binds each interface method to the matching public
 * method of the implementation. It then checks names: a repeated full name is rejected, while a
 * repeated short name only logs a warning and replaces the earlier short-name entry. Both maps are
 * plain HashMaps changed without locking.
 */
package net.dongliu.prettypb.rpc.server;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.dongliu.prettypb.rpc.info.MethodInfo;
import net.dongliu.prettypb.rpc.info.ServiceInfo;
import net.dongliu.prettypb.runtime.include.ProtoService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registry to register all rpc service.
 */
public class RpcServiceRegistry {
    private static Logger logger = LoggerFactory.getLogger(RpcServiceRegistry.class);

    // map of (simpleServiceName, serviceInfo), with service name without package prefix.
    private final Map<String, ServiceInfo> simpleServiceMap = new HashMap<>();
    // map of (fullName,serviceInfo), with service name with package prefix
    private final Map<String, ServiceInfo> serviceMap = new HashMap<>();

    public void registerService(Object impl) {
        // The one-argument form registers with timeouts allowed.
        addService(impl, true);
    }

    public Map<String, ServiceInfo> getServices() {
        // Read-only view of the full-name map, so a service whose short name was taken over by a
        // later one is still listed here.
        return Collections.unmodifiableMap(serviceMap);
    }

    public void clear() {
        simpleServiceMap.clear();
        serviceMap.clear();
    }

    /**
     * add a service to server
     */
    public void registerService(Object impl, boolean allowTimeout) {
        addService(impl, allowTimeout);
    }

    /**
     * remove a service from server
     */
    public void removeService(Object impl) {
        // The service info is rebuilt from the implementation only to learn its names; the
        // short-name entry is removed whatever service it currently points to, which may be a
        // same-named service from another package.
        ServiceInfo serviceInfo = getServiceInfo(impl, true);
        String serviceName = serviceInfo.getName();
        String fullServiceName = serviceInfo.getFullName();
        if (simpleServiceMap.remove(serviceName) != null) {
            logger.info("Removed " + serviceName);
        }
        if (serviceMap.remove(fullServiceName) != null) {
            logger.info("Removed " + fullServiceName);
        }
    }

    /**
     * get service by short service name
     */
    public ServiceInfo simpleResolveService(String serviceName) {
        ServiceInfo s = simpleServiceMap.get(serviceName);
        if (s != null) {
            logger.debug("Resolved {}", serviceName);
        } else {
            logger.debug("Unable to resolve {}", serviceName);
        }
        return s;
    }

    /**
     * get service from package name and short service name
     */
    public ServiceInfo resolveService(String packageName, String name) {
        String fullName;
        // A null or empty package means the name is already the full name, e.g. ("", "Bar") looks
        // up "Bar" while ("foo", "Bar") looks up "foo.Bar".
        if (packageName != null && !packageName.isEmpty()) {
            fullName = packageName + '.' + name;
        } else {
            fullName = name;
        }
        return resolveService(fullName);
    }

    /**
     * get service by full name of service
     */
    public ServiceInfo resolveService(String fullServiceName) {
        ServiceInfo s = serviceMap.get(fullServiceName);
        if (s != null) {
            logger.debug("Resolved {}", fullServiceName);
        } else {
            logger.debug("Unable to resolve {}", fullServiceName);
        }
        return s;
    }

    private String addService(Object impl, boolean allowTimeout) {
        final ServiceInfo serviceInfo = getServiceInfo(impl, allowTimeout);
        String serviceName = serviceInfo.getName();
        String fullServiceName = serviceInfo.getFullName();
        // The full-name check comes before any put, so a rejected duplicate leaves both maps
        // unchanged.
        if (serviceMap.containsKey(fullServiceName)) {
            throw new IllegalStateException("Duplicate serviceName: " + fullServiceName);
        }

        if (simpleServiceMap.containsKey(serviceName)) {
            logger.warn("duplicated service name in different package, may have issue if use old buggy " +
                    "proto-rpc-pro client, name:{}", serviceName);
        }

        // A short name shared by two packages now resolves to this latest service.
        simpleServiceMap.put(serviceName, serviceInfo);
        serviceMap.put(fullServiceName, serviceInfo);

        logger.info("Registered service:{}, async:{}, allowTimeout={}", fullServiceName, serviceInfo.isAsync(),
                allowTimeout);

        // return service name.
        return serviceName;
    }

    /**
     * find the interface annotated with ProtoService and bind the impl methods to its method infos.
     */
    private ServiceInfo getServiceInfo(Object impl, boolean allowTimeout) {
        // Only interfaces declared directly on the implementation's class are searched, not ones
        // inherited through a superclass; the first annotated one found is used.
        Class<?>[] interfaces = impl.getClass().getInterfaces();
        Class<?> interfaceClass = null;
        ProtoService protoService = null;
        for (Class<?> ic : interfaces) {
            protoService = ic.getAnnotation(ProtoService.class);
            if (protoService != null) {
                interfaceClass = ic;
                break;
            }
        }
        if (protoService == null) {
            throw new IllegalArgumentException("Not a valid proto service impl");
        }

        // A fresh ServiceInfo is built on each call, so the implementation, the timeout flag and
        // the bound methods are set on this new object.
        final ServiceInfo serviceInfo = ServiceInfo.inspect(interfaceClass);
        serviceInfo.setImpl(impl);
        serviceInfo.setAllowTimeout(allowTimeout);

        final Map<String, MethodInfo> methodMap = serviceInfo.getMethodMap();
        for (MethodInfo methodInfo : methodMap.values()) {
            try {
                // getMethod finds only public methods, matched by the interface method's name and
                // its single request type; a missing one aborts registration before anything is
                // stored.
                Method implMethod = impl.getClass().getMethod(methodInfo.getName(), methodInfo.getRequestType());
                methodInfo.setImplMethod(implMethod);
            } catch (NoSuchMethodException e) {
                throw new RuntimeException("method not found");
            }
        }
        return serviceInfo;
    }

    private String getFullName(String packageName, String name) {
        if (packageName != null && !packageName.isEmpty()) {
            return packageName + "." + name;
        }
        return name;
    }
}
