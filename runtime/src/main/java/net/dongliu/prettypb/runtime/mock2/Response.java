/*
 * Mock bean holding one repeated Message field of Person values, used by the codec tests.
 */
package net.dongliu.prettypb.runtime.mock2;

import java.util.List;

import net.dongliu.prettypb.runtime.include.ProtoBean;
import net.dongliu.prettypb.runtime.include.ProtoField;
import net.dongliu.prettypb.runtime.include.ProtoType;

@ProtoBean(name = "Response", protoPackage = "prettypb.mock2")
public class Response {

    @ProtoField(idx = 1, type = ProtoType.Message, name = "personsList", repeated = true)
    private List<Person> personsList;

    public List<Person> getPersonsList() {
        return personsList;
    }

    public void setPersonsList(List<Person> personsList) {
        this.personsList = personsList;
    }

    /**
     * An empty list counts as absent, matching the encoder, which writes nothing for an empty
     * list.
     */
    public boolean hasPersonsList() {
        return personsList != null && !personsList.isEmpty();
    }

    @Override
    public String toString() {
        // Each element is followed by ", ", including the last: two persons give "Response{\n[p1,
        // p2, ]}". A null list prints nothing between the braces.
        StringBuilder sb = new StringBuilder("Response{\n");
        if (personsList != null) {
            sb.append('[');
            for (Object e : personsList) {
                sb.append(e).append(", ");
            }
            sb.append(']');
        }
        sb.append("}");
        return sb.toString();
    }
}
