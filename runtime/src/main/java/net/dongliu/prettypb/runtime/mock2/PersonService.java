/*
 * Declares the blocking form of the PersonService RPC, where getPersons returns the Response
 * directly.
 */
package net.dongliu.prettypb.runtime.mock2;

import net.dongliu.prettypb.runtime.include.ProtoMethod;
import net.dongliu.prettypb.runtime.include.ProtoService;

@ProtoService(name = "PersonService", protoPackage = "prettypb.mock2", async = false)
public interface PersonService {

    @ProtoMethod(name = "getPersons")
    Response getPersons(Request request);
}
