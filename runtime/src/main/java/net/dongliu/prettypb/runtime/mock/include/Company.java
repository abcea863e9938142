/*
 * Holds a Company message for proto package include, with a required unsigned 32-bit id, an
 * optional name and a repeated unsigned 64-bit uid list, each tied to its field number by
 * annotations. The id and name setters raise private presence flags, so the has methods can tell a
 * set value from a Java default. The list has no flag and counts as present only when it is
 * non-null and non-empty. toString prints the flagged scalars, plus the list whenever it is
 * non-null.
 */
package net.dongliu.prettypb.runtime.mock.include;

import java.util.List;

import net.dongliu.prettypb.runtime.include.ProtoBean;
import net.dongliu.prettypb.runtime.include.ProtoField;
import net.dongliu.prettypb.runtime.include.ProtoType;

@ProtoBean(name = "Company", protoPackage = "include")
public class Company {

    @ProtoField(idx = 1, type = ProtoType.UInt32, name = "id", required = true)
    private int id;

    @ProtoField(idx = 2, type = ProtoType.String, name = "name")
    private String name;

    @ProtoField(idx = 3, type = ProtoType.UInt64, name = "uidList", repeated = true)
    private List<Long> uidList;

    /**
     * Raised by setId and never cleared, so an explicit setId(0) still makes hasId true even
     * though the stored value matches the default.
     */
    private boolean _id;

    private boolean _name;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        if (!_id) _id = true;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        if (!_name) _name = true;
        this.name = name;
    }

    public List<Long> getUidList() {
        return uidList;
    }

    public void setUidList(List<Long> uidList) {
        this.uidList = uidList;
    }

    public boolean hasId() {
        return _id;
    }

    /**
     * Needs both the flag and a non-null value, so setName(null) leaves this false.
     */
    public boolean hasName() {
        return _name && name != null;
    }

    /**
     * Presence of the repeated field comes from its content alone: a null list and an empty list
     * both mean absent.
     */
    public boolean hasUidList() {
        return uidList != null && !uidList.isEmpty();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("Company{\n");
        if (_id)
            sb.append("id: ").append(id).append("\n");
        if (_name)
            sb.append("name: ").append(name).append("\n");
        if (uidList != null) {
            sb.append('[');
            for (Object e : uidList) {
                sb.append(e).append(", ");
            }
            sb.append(']');
        }
        sb.append("}");
        return sb.toString();
    }
}
