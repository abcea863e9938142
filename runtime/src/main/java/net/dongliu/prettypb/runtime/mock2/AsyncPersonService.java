/*
 * Declares the asynchronous form of the PersonService RPC: getPersons takes a Request and delivers
 * its Response through the callback instead of returning it.
 */
package net.dongliu.prettypb.runtime.mock2;

import net.dongliu.prettypb.runtime.include.ProtoMethod;
import net.dongliu.prettypb.runtime.include.ProtoService;
import net.dongliu.prettypb.runtime.include.RpcCallback;

@ProtoService(name = "PersonService", protoPackage = "prettypb.mock2", async = true)
public interface AsyncPersonService {

    @ProtoMethod(name = "getPersons")
    void getPersons(Request request, RpcCallback<Response> callback);

}
