/*
 * Turns the shared sample person into a PersonBean with JavaClassSink and checks the bean's
 * values, reading some through getters and some straight from private fields. The same sink is
 * then given an output stream, and JavaClassSource rebuilds a person from those bytes. That
 * rebuilt person must equal the original.
 */
package biz.c24.io.api.presentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import biz.c24.io.api.C24;
import biz.c24.io.api.data.ComplexDataObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * A person converted to a bean by JavaClassSink and built again by JavaClassSource.
 */
public class JavaClassSourceTest {

    /** Values of the lang attribute. */
    public enum Lang { en, fr }

    /** Bean with setters, getters, plain fields, a list and an enum. */
    public static class PersonBean implements Serializable {
        /**
         * id, lang and balance have no accessors, so the test reads these fields directly and the
         * sink has to fill them without setters.
         */
        private Integer id;
        private Lang lang;
        private String name;
        private int age;
        private boolean active;
        private BigDecimal balance;
        /**
         * Holds the repeated Nick values in their original order.
         */
        private List<String> nick;
        private AddressBean address;

        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public int getAge() { return age; }
        public void setAge(int age) { this.age = age; }
        public boolean isActive() { return active; }
        public void setActive(boolean active) { this.active = active; }
        public List<String> getNick() { return nick; }
        public void setNick(List<String> nick) { this.nick = nick; }
        public AddressBean getAddress() { return address; }
        public void setAddress(AddressBean address) { this.address = address; }
    }

    /** Bean with fields only. */
    public static class AddressBean implements Serializable {
        /**
         * AddressBean has only fields, so its values can be filled and read only through the
         * fields themselves.
         */
        private String street;
        private String town;
    }

    @Test
    public void beanIsConvertedAndReadBackEqual() throws IOException {
        ComplexDataObject person = PersonTestModel.createPerson();
        // Without its Note, the person holds only elements for which PersonBean declares a member.
        person.removeElement("Note", 0);
        JavaClassSink sink = new JavaClassSink();
        sink.setRootClass(PersonBean.class);

        // Converting in memory returns the bean itself, and it is checked value by value before
        // anything is written.
        PersonBean bean = (PersonBean) sink.convertObject(person);
        assertEquals(Integer.valueOf(7), bean.id);
        assertEquals(Lang.en, bean.lang);
        assertEquals(42, bean.getAge());
        assertTrue(bean.isActive());
        assertEquals(new BigDecimal("12.5"), bean.balance);
        assertEquals(Arrays.asList("Annie", "Nan"), bean.getNick());
        assertEquals("Leeds", bean.getAddress().town);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Both bean classes implement Serializable. The same sink, now given an output stream,
        // writes the person as bytes for JavaClassSource to read.
        sink.setOutputStream(out);
        C24.write(person).to(sink);
        JavaClassSource source = new JavaClassSource(new ByteArrayInputStream(out.toByteArray()));
        ComplexDataObject read = C24.<ComplexDataObject>parse(PersonTestModel.PERSON).from(source);
        // The person read back is printed in the failure message if the comparison fails.
        assertTrue(read.toString(), person.equalContents(read, true, true, true, true));
    }
}
