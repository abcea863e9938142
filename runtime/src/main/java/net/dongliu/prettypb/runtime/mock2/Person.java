/*
 * Models the Person message of proto package prettypb.mock2, with ten annotated fields: scalars,
 * strings, two enums, a nested Company message, bytes and two repeated lists. Each non-repeated
 * setter raises a private presence flag that is never cleared. The has methods read that flag,
 * adding a null check for reference types, while the lists count as present only when non-null and
 * non-empty. toString walks the fields in field-number order and prints the flagged ones plus any
 * non-null list. Field 10 uses the nested Hair enum, which shadows the top-level Hair of the same
 * package.
 */
package net.dongliu.prettypb.runtime.mock2;

import java.util.List;

import net.dongliu.prettypb.runtime.include.ProtoBean;
import net.dongliu.prettypb.runtime.include.ProtoEnum;
import net.dongliu.prettypb.runtime.include.ProtoField;
import net.dongliu.prettypb.runtime.include.ProtoType;

@ProtoBean(name = "Person", protoPackage = "prettypb.mock2")
public class Person {

    @ProtoField(idx = 1, type = ProtoType.Int32, name = "id", required = true)
    private int id;

    @ProtoField(idx = 2, type = ProtoType.String, name = "name")
    private String name;

    @ProtoField(idx = 3, type = ProtoType.String, name = "childrenList", repeated = true)
    private List<String> childrenList;

    @ProtoField(idx = 4, type = ProtoType.Enum, name = "my")
    private MyEnum my;

    /**
     * Fixed32 values are kept as boxed Integers, and the list itself, not a flag, decides
     * presence.
     */
    @ProtoField(idx = 5, type = ProtoType.Fixed32, name = "idListList", repeated = true)
    private List<Integer> idListList;

    /**
     * Required bool: isMale returns false when it was never set, so only hasMale separates an
     * explicit false from unset.
     */
    @ProtoField(idx = 6, type = ProtoType.Bool, name = "male", required = true)
    private boolean male;

    @ProtoField(idx = 7, type = ProtoType.Message, name = "company")
    private Company company;

    /**
     * Starts at the declared default of 10, but _age stays false until setAge runs, so getAge
     * returns 10 while hasAge reports false.
     */
    @ProtoField(idx = 8, type = ProtoType.Int32, name = "age", required = true, hasDefault = true)
    private int age = 10;

    /**
     * Deprecated both as Java and in the proto annotation, yet it keeps full accessors and
     * presence tracking.
     */
    @Deprecated
    @ProtoField(idx = 9, type = ProtoType.Bytes, name = "avatar", deprecated = true)
    private byte[] avatar;

    /**
     * Resolves to Person.Hair, not the top-level Hair, so getHair and setHair use the nested type.
     */
    @ProtoField(idx = 10, type = ProtoType.Enum, name = "hair")
    private Hair hair;

    private boolean _id;

    private boolean _name;

    private boolean _my;

    private boolean _male;

    private boolean _company;

    private boolean _age;

    private boolean _avatar;

    private boolean _hair;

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

    public List<String> getChildrenList() {
        return childrenList;
    }

    public void setChildrenList(List<String> childrenList) {
        this.childrenList = childrenList;
    }

    public MyEnum getMy() {
        return my;
    }

    public void setMy(MyEnum my) {
        if (!_my) _my = true;
        this.my = my;
    }

    public List<Integer> getIdListList() {
        return idListList;
    }

    public void setIdListList(List<Integer> idListList) {
        this.idListList = idListList;
    }

    public boolean isMale() {
        return male;
    }

    public void setMale(boolean male) {
        if (!_male) _male = true;
        this.male = male;
    }

    public Company getCompany() {
        return company;
    }

    /**
     * Keeps the given reference, so later changes to that Company object show through this Person.
     */
    public void setCompany(Company company) {
        if (!_company) _company = true;
        this.company = company;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        if (!_age) _age = true;
        this.age = age;
    }

    public byte[] getAvatar() {
        return avatar;
    }

    public void setAvatar(byte[] avatar) {
        if (!_avatar) _avatar = true;
        this.avatar = avatar;
    }

    public Hair getHair() {
        return hair;
    }

    public void setHair(Hair hair) {
        if (!_hair) _hair = true;
        this.hair = hair;
    }

    public boolean hasId() {
        return _id;
    }

    public boolean hasName() {
        return _name && name != null;
    }

    public boolean hasChildrenList() {
        return childrenList != null && !childrenList.isEmpty();
    }

    /**
     * setMy(null) raises the flag, but this still returns false because the value is null.
     */
    public boolean hasMy() {
        return _my && my != null;
    }

    public boolean hasIdListList() {
        return idListList != null && !idListList.isEmpty();
    }

    public boolean hasMale() {
        return _male;
    }

    public boolean hasCompany() {
        return _company && company != null;
    }

    /**
     * Reads only the flag, so the default age of 10 is not reported as present.
     */
    public boolean hasAge() {
        return _age;
    }

    public boolean hasAvatar() {
        return _avatar && avatar != null;
    }

    public boolean hasHair() {
        return _hair && hair != null;
    }


    /**
     * A second copy of the Hair mapping, nested here; it is a distinct type from the top-level
     * Hair, so values of one cannot be assigned to the other.
     */
    @ProtoEnum(name = "Hair", protoPackage = "prettypb.mock2")
    public static enum Hair {

        black(0),

        golden(1),

        ;

        private int value;

        private Hair(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Same mapping as the top-level enum: 0 gives black, 1 gives golden, and other numbers
         * throw IllegalArgumentException.
         */
        public static Hair valueOf(int value) {
            switch (value) {
                case 0:
                    return black;
                case 1:
                    return golden;
                default:
                    throw new IllegalArgumentException();
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("Person{\n");
        if (_id)
            sb.append("id: ").append(id).append("\n");
        if (_name)
            sb.append("name: ").append(name).append("\n");
        // Lists print in brackets with no field label, and each element is followed by ", "; a
        // children list of "a" and "b" prints as [a, b, ].
        if (childrenList != null) {
            sb.append('[');
            for (Object e : childrenList) {
                sb.append(e).append(", ");
            }
            sb.append(']');
        }
        if (_my)
            sb.append("my: ").append(my).append("\n");
        if (idListList != null) {
            sb.append('[');
            for (Object e : idListList) {
                sb.append(e).append(", ");
            }
            sb.append(']');
        }
        if (_male)
            sb.append("male: ").append(male).append("\n");
        if (_company)
            sb.append("company: ").append(company).append("\n");
        if (_age)
            sb.append("age: ").append(age).append("\n");
        if (_avatar)
            sb.append("avatar: ").append(avatar).append("\n");
        if (_hair)
            sb.append("hair: ").append(hair).append("\n");
        sb.append("}");
        return sb.toString();
    }
}
