/*
 * Holds the request message for getPersons: one required Company field. setCompany raises a
 * presence flag, and hasCompany requires that flag and a non-null company. toString prints the
 * company only when the flag is raised.
 */
package net.dongliu.prettypb.runtime.mock2;

import net.dongliu.prettypb.runtime.include.ProtoBean;
import net.dongliu.prettypb.runtime.include.ProtoField;
import net.dongliu.prettypb.runtime.include.ProtoType;

@ProtoBean(name = "Request", protoPackage = "prettypb.mock2")
public class Request {

    @ProtoField(idx = 1, type = ProtoType.Message, name = "company", required = true)
    private Company company;

    private boolean _company;

    public Company getCompany() {
        return company;
    }

    /**
     * The required marker lives only in the annotation; this setter accepts null, and then
     * hasCompany stays false.
     */
    public void setCompany(Company company) {
        if (!_company) _company = true;
        this.company = company;
    }

    public boolean hasCompany() {
        return _company && company != null;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("Request{\n");
        if (_company)
            sb.append("company: ").append(company).append("\n");
        sb.append("}");
        return sb.toString();
    }
}
