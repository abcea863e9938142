/*
 * Checks that ProtoBufEncoder and ProtoBufDecoder round-trip mock beans: plain and nested fields,
 * repeated messages, defaults, refusal of missing required fields on both sides, and extensions
 * filtered by range. Each test encodes with toBytes and decodes with fromBytes against the
 * registry field, which the extension test fills before it decodes.
 */
package net.dongliu.prettypb.runtime;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import net.dongliu.prettypb.runtime.include.ExtensionField;
import net.dongliu.prettypb.runtime.include.ProtoType;
import net.dongliu.prettypb.runtime.mock.include.Salary;
import net.dongliu.prettypb.runtime.mock2.Company;
import net.dongliu.prettypb.runtime.mock2.MyEnum;
import net.dongliu.prettypb.runtime.mock2.Person;
import net.dongliu.prettypb.runtime.mock2.Response;
import org.junit.jupiter.api.Test;

class ProtoBufCodecTest {
    /**
     * JUnit Jupiter makes a new instance for each test method, so extensions added in one test do
     * not reach the others.
     */
    private final ExtensionRegistry registry = new ExtensionRegistry();

    /**
     * Builds a fresh Person on each call, so tests can compare a decoded bean against an untouched
     * copy.
     */
    private static Person person() {
        Company company = new Company();
        company.setId(3);
        company.setName("acme");
        // 1L << 40 lies beyond the int range, so the uid list exercises 64-bit values.
        company.setUidList(List.of(1L, 1L << 40));
        Person person = new Person();
        // A negative id exercises signed encoding of an int.
        person.setId(-7);
        person.setName("tom");
        person.setChildrenList(List.of("a", "b"));
        person.setMy(MyEnum.bad);
        person.setIdListList(List.of(1, -1));
        person.setMale(false);
        person.setCompany(company);
        person.setAvatar(new byte[]{1, 2, 3});
        person.setHair(Person.Hair.golden);
        return person;
    }

    @Test
    void beansSurviveEncodeThenDecode() {
        Company idOnly = new Company();
        idOnly.setId(3);
        // A Company with only its id set must encode to just two bytes, showing that unset fields
        // are left out.
        assertArrayEquals(new byte[]{8, 3}, ProtoBufEncoder.toBytes(idOnly));

        byte[] bytes = ProtoBufEncoder.toBytes(person());
        Person decoded = ProtoBufDecoder.fromBytes(Person.class, bytes, registry);
        assertEquals(-7, decoded.getId());
        assertEquals("tom", decoded.getName());
        assertEquals(List.of("a", "b"), decoded.getChildrenList());
        assertEquals(MyEnum.bad, decoded.getMy());
        assertEquals(List.of(1, -1), decoded.getIdListList());
        // male was set to false, yet the flag makes it travel, so the decoded bean reports it
        // present.
        assertTrue(decoded.hasMale());
        assertFalse(decoded.isMale());
        // Company is compared through its toString output.
        assertEquals(person().getCompany().toString(), decoded.getCompany().toString());
        assertArrayEquals(new byte[]{1, 2, 3}, decoded.getAvatar());
        assertEquals(Person.Hair.golden, decoded.getHair());
        // The test expects an unset age to read back as 10 while hasAge stays false.
        assertEquals(10, decoded.getAge());
        assertFalse(decoded.hasAge());
        // Because age stays unset after decoding, encoding again must give byte-for-byte the same
        // output.
        assertArrayEquals(bytes, ProtoBufEncoder.toBytes(decoded));

        Person older = person();
        older.setAge(30);
        Response response = new Response();
        // Two Person messages go under the one repeated field; the second differs only by its age
        // of 30.
        response.setPersonsList(List.of(person(), older));
        Response decodedResponse = ProtoBufDecoder.fromBytes(Response.class,
                ProtoBufEncoder.toBytes(response), registry);
        assertEquals(2, decodedResponse.getPersonsList().size());
        assertEquals("tom", decodedResponse.getPersonsList().get(0).getName());
        assertEquals(30, decodedResponse.getPersonsList().get(1).getAge());
    }

    @Test
    void absentRequiredFieldAndMalformedBytesAreRefused() {
        Person noId = new Person();
        noId.setMale(true);
        // male is set but id is not; the test expects the encoder's required-field check to throw.
        assertThrows(RuntimeException.class, () -> ProtoBufEncoder.toBytes(noId));
        // an id alone lacks the required male
        assertThrows(RuntimeException.class, () -> ProtoBufDecoder.fromBytes(Person.class, new byte[]{8, 3}, registry));
        // A malformed buffer must also raise a RuntimeException rather than yield a bean.
        assertThrows(RuntimeException.class, () -> ProtoBufDecoder.fromBytes(Person.class, new byte[]{0x12, 5, 'a'}, registry));
    }

    @Test
    void salaryExtensionsRoundTripWithinTheirRanges() {
        // Numbers 100 and 1000 are expected to fall inside Salary's extension ranges and 1001
        // outside them.
        ExtensionField<Integer> bonus = new ExtensionField<>(Salary.class, 100, ProtoType.UInt32, Integer.class);
        ExtensionField<Company> employer = new ExtensionField<>(Salary.class, 1000, ProtoType.Message, Company.class);
        ExtensionField<String> outside = new ExtensionField<>(Salary.class, 1001, ProtoType.String, String.class);
        // The decoder resolves extensions through this registry, so all three are added before
        // decoding.
        registry.add(bonus);
        registry.add(employer);
        registry.add(outside);
        Salary salary = new Salary();
        salary.setCount(5);
        salary.setExtension(bonus, 42);
        salary.setExtension(employer, person().getCompany());
        // The encoder writes all three extensions in idx order, since it does not consult the
        // ranges.
        salary.setExtension(outside, "skipped");

        Salary decoded = ProtoBufDecoder.fromBytes(Salary.class, ProtoBufEncoder.toBytes(salary), registry);
        assertEquals(5, decoded.getCount());
        assertEquals(42, decoded.getExtension(bonus));
        assertEquals("acme", decoded.getExtension(employer).getName());
        // The out-of-range extension is expected to be dropped on decoding, not kept.
        assertFalse(decoded.hasExtension(outside));
    }
}
