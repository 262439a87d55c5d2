/*
 * Sends the sample person through the JSONv1, JSONv2 and JSON formats and back, comparing contents
 * each time. The tests also parse hand-written JSON: nulls, a document root written without its
 * name, an array given for a complex value, and unknown members that must be skipped. The last
 * test checks that malformed input reports the line and column where it failed. The roundTrip
 * helper writes and then parses in the same format, so both directions of each format are covered.
 */
package biz.c24.io.api.presentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import biz.c24.io.api.C24;
import biz.c24.io.api.C24.Format;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.DocumentRoot;
import biz.c24.io.api.data.Element;

import java.io.IOException;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.BigInteger;

import org.junit.Test;

/**
 * JSON written by the v1 and v2 sinks and read back by their sources.
 */
public class JsonSourceTest {

    /**
     * Writes the person to a string and parses it back against PERSON in the same format.
     */
    private static ComplexDataObject roundTrip(ComplexDataObject person, Format format) throws IOException {
        String json = C24.write(person).as(format).toStr();
        return C24.<ComplexDataObject>parse(PersonTestModel.PERSON).as(format).from(json);
    }

    @Test
    public void jsonV1IsReadBackEqual() throws IOException {
        ComplexDataObject person = PersonTestModel.createPerson();
        ComplexDataObject read = roundTrip(person, Format.JSONv1);
        assertTrue(read.toString(), person.equalContents(read, true, true, true, true));
    }

    @Test
    public void jsonV1WritesAnEmptyValueAmongRepeatedValues() throws IOException {
        ComplexDataObject person = PersonTestModel.createPerson();
        // Removes "Nan" at index 1 and adds "" and then "b", giving Annie, "" and b. A count of 3
        // shows the empty value was kept, and b stays at index 2.
        person.removeElement("Nick", 1);
        person.addElement("Nick", "");
        person.addElement("Nick", "b");
        ComplexDataObject read = roundTrip(person, Format.JSONv1);
        assertEquals(3, read.getElementCount("Nick"));
        assertEquals("b", read.getElement("Nick", 2));
    }

    @Test
    public void jsonV1ReadsNulls() throws IOException {
        // In v1 the person is wrapped in a "Person" member; a JSON null for Name reads back as a
        // null element, and the Nick array gives its repeats.
        ComplexDataObject read = C24.<ComplexDataObject>parse(PersonTestModel.PERSON).as(Format.JSONv1)
            .from("{\"Person\":{\"Name\": null,\"Nick\":[\"a\",\"b\"]}}");
        assertEquals(null, read.getElement("Name"));
        assertEquals("b", read.getElement("Nick", 1));
    }

    @Test
    public void jsonV1ReadsADocumentRootWrittenWithoutItsName() throws IOException {
        // A root type whose object class is DocumentRoot and whose only element is Person.
        ComplexDataType rootType = new ComplexDataType();
        rootType.setName("DocumentRootType");
        rootType.setValidObjectClass(DocumentRoot.class);
        rootType.addElementDecl(PersonTestModel.PERSON);
        Element rootElement = new Element("DocumentRoot", 1, 1, rootType, PersonTestModel.MODEL);
        DocumentRoot root = (DocumentRoot) rootElement.createObject();
        root.addElement("Person", PersonTestModel.createPerson());

        String json = C24.write(root).as(Format.JSONv1).toStr();
        // The v1 output has no "DocumentRoot" member, yet parsing against rootElement still
        // rebuilds the root around the person.
        assertFalse(json, json.contains("DocumentRoot"));
        ComplexDataObject read = C24.<ComplexDataObject>parse(rootElement).as(Format.JSONv1).from(json);
        assertTrue(root.equalContents(read, true, true, true, true));
    }

    @Test
    public void jsonV2AndJsonAreReadBackEqual() throws IOException {
        ComplexDataObject person = PersonTestModel.createPerson();
        ComplexDataObject tags = new PersonTestModel.Tags();
        person.addElement("Tags", tags);
        tags.addElement("Tag", "red");
        // numbers beyond a long and a double keep all their digits
        person.setElement("Balance", 0, new BigDecimal("12345678901234567890.12345"));
        person.addElement("Points", new BigInteger("18446744073709551616"));
        // JSONv2 and JSON must both keep these numbers, the added Tags and every other value
        // unchanged.
        for (Format format : new Format[] {Format.JSONv2, Format.JSON}) {
            ComplexDataObject read = roundTrip(person, format);
            assertTrue(read.toString(), person.equalContents(read, true, true, true, true));
        }
    }

    @Test
    public void alwaysOutputMandatoryFieldsWritesAnAbsentMandatoryField() throws IOException {
        ComplexDataObject person = PersonTestModel.createPerson();
        // Name is declared 1..1 but is removed here, so by default the sink leaves it out
        // altogether.
        person.removeElement("Name", 0);
        StringWriter plain = new StringWriter();
        JsonSinkv2 sink = new JsonSinkv2(plain);
        C24.write(person).to(sink);
        assertFalse(plain.toString().contains("\"Name\""));

        StringWriter mandatory = new StringWriter();
        sink = new JsonSinkv2(mandatory);
        // With this option the missing mandatory Name is written as null, while the optional Tags
        // is still left out.
        sink.setAlwaysOutputMandatoryFields(true);
        C24.write(person).to(sink);
        assertTrue(mandatory.toString(), mandatory.toString().contains("\"Name\": null"));
        assertFalse(mandatory.toString().contains("\"Tags\""));
    }

    @Test
    public void nestedComplexValueWrittenAsArrayIsRead() throws IOException {
        // In v2 the top-level object is the person itself with its attribute as "@id", and the
        // Tags array of strings becomes repeated Tag values.
        ComplexDataObject read = C24.<ComplexDataObject>parse(PersonTestModel.PERSON).as(Format.JSONv2)
            .from("{\"@id\": 3, \"Tags\": [\"red\", \"green\"], \"Name\": \"Bo\"}");
        ComplexDataObject tags = (ComplexDataObject) read.getElement("Tags");
        assertEquals(2, tags.getElementCount("Tag"));
        assertEquals("green", tags.getElement("Tag", 1));
        assertEquals("Bo", read.getElement("Name"));
    }

    @Test(timeout = 10000)
    public void jsonV2StepsPastNullsAndNestedUnknownValues() throws IOException {
        // Shoe and Pet are not in the model and are skipped along with their nested objects and
        // arrays. The nulls inside Former and Nick still count as repeats, so Former has 3 entries
        // and Nick index 1 is null. The timeout makes the test fail rather than hang if skipping
        // stalls.
        ComplexDataObject read = C24.<ComplexDataObject>parse(PersonTestModel.PERSON).as(Format.JSONv2)
            .from("{\"Shoe\": null, \"Pet\": {\"a\": {\"b\": 1}, \"c\": [2, null]}, "
                  + "\"Former\": [{\"Town\": \"York\"}, null, {\"Town\": \"Hull\"}], \"Nick\": [\"a\", null], \"Name\": \"Bo\"}");
        assertEquals("Bo", read.getElement("Name"));
        assertEquals(null, read.getElement("Nick", 1));
        assertEquals(3, read.getElementCount("Former"));
        assertEquals("Hull", ((ComplexDataObject) read.getElement("Former", 2)).getElement("Town"));
    }

    @Test
    public void malformedJsonNamesWhereItFailed() {
        String[] documents = {"{\"Person\":{\"Name\":\"Bo\",\n\"Age\": }}", "{\"Person\":{\"Name\":\"Bo\",\n\"Shoe\": 3}}"};
        for (String json : documents) {
            try {
                C24.parse(PersonTestModel.PERSON).as(Format.JSONv1).from(json);
                fail("no exception for " + json);
            } catch (IOException expected) {
                assertTrue(expected.getMessage(), expected.getMessage().contains("line 2, column"));
            }
        }
        try {
            // v2 reports the position in a different form, "line: 2, column", and the test checks
            // for that text.
            C24.parse(PersonTestModel.PERSON).as(Format.JSONv2).from("{\"Name\":\"Bo\",\n\"Age\": }");
            fail();
        } catch (IOException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("line: 2, column"));
        }
    }
}
