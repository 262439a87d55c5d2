/*
 * Builds a small person model in code: one DataModel, four complex types and their elements, plus
 * a ComplexDataObject subclass for each type. The field initializers create the model, the empty
 * types and the Element constants first; the static block then names the types and declares their
 * attributes and elements. Each object class constructor passes one of these Element constants, so
 * objects can only be made after the class has been initialized. createPerson builds the sample
 * person that the JSON, tag-value and bean tests write and read back.
 */
package biz.c24.io.api.presentation;

import biz.c24.io.api.data.Attribute;
import biz.c24.io.api.data.BooleanDataType;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.DataModel;
import biz.c24.io.api.data.DecimalDataType;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.IntDataType;
import biz.c24.io.api.data.IntegerDataType;
import biz.c24.io.api.data.SimpleDataType;
import biz.c24.io.api.data.StringDataType;

import java.math.BigDecimal;

/**
 * A small model for the JSON, tag-value and bean tests, built as generated model code would.
 * <pre>
 * Person (PersonType, object class {@link Person})
 *   &#64;id     int, required
 *   &#64;lang   string, optional
 *   Name     string 1..1
 *   Age      int 1..1
 *   Active   boolean 1..1
 *   Balance  decimal 0..1
 *   Points   integer 0..1
 *   Nick     string 0..n
 *   Address  AddressType 0..1 (Street string, Town string)
 *   Tags     TagsType 0..1 (Tag string 0..n)
 *   Note     NoteType 0..1 (string content, &#64;lang string)
 *   Former   AddressType 0..n
 * </pre>
 */
public final class PersonTestModel extends DataModel {
    /**
     * Created first because every type and element below is given MODEL.
     */
    public static final PersonTestModel MODEL = new PersonTestModel();

    public static final ComplexDataType ADDRESS_TYPE = new ComplexDataType();

    public static final ComplexDataType TAGS_TYPE = new ComplexDataType();

    public static final ComplexDataType NOTE_TYPE = new ComplexDataType();

    public static final ComplexDataType PERSON_TYPE = new ComplexDataType();

    /**
     * These elements are built around types that are still empty and get their declarations in the
     * static block. The object classes below pass them to their constructors.
     */
    public static final Element PERSON = new Element("Person", 1, 1, PERSON_TYPE, MODEL);

    public static final Element ADDRESS = new Element("Address", 0, 1, ADDRESS_TYPE, MODEL);

    public static final Element TAGS = new Element("Tags", 0, 1, TAGS_TYPE, MODEL);

    public static final Element NOTE = new Element("Note", 0, 1, NOTE_TYPE, MODEL);

    static {
        MODEL.setName("PersonModel");

        ADDRESS_TYPE.setName("AddressType");
        ADDRESS_TYPE.setModel(MODEL);
        // Sets Address as the object class for this type, so objects of the type are instances of
        // that subclass.
        ADDRESS_TYPE.setValidObjectClass(Address.class);
        ADDRESS_TYPE.addElementDecl(new Element("Street", 1, 1, StringDataType.getInstance(), MODEL));
        ADDRESS_TYPE.addElementDecl(new Element("Town", 1, 1, StringDataType.getInstance(), MODEL));

        TAGS_TYPE.setName("TagsType");
        TAGS_TYPE.setModel(MODEL);
        TAGS_TYPE.setValidObjectClass(Tags.class);
        // A maximum of -1 makes Tag repeat without limit, the 0..n of the model outline.
        TAGS_TYPE.addElementDecl(new Element("Tag", 0, -1, StringDataType.getInstance(), MODEL));

        NOTE_TYPE.setName("NoteType");
        NOTE_TYPE.setModel(MODEL);
        NOTE_TYPE.setValidObjectClass(Note.class);
        // The note type has string content and a lang attribute but no elements.
        NOTE_TYPE.setContentType((SimpleDataType) StringDataType.getInstance());
        NOTE_TYPE.addAttrDecl(new Attribute("lang", 0, 1, StringDataType.getInstance(), MODEL));

        PERSON_TYPE.setName("PersonType");
        PERSON_TYPE.setModel(MODEL);
        PERSON_TYPE.setValidObjectClass(Person.class);
        // id is declared with 1 as its minimum, so it is required; lang below is optional.
        PERSON_TYPE.addAttrDecl(new Attribute("id", 1, 1, IntDataType.getInstance(), MODEL));
        PERSON_TYPE.addAttrDecl(new Attribute("lang", 0, 1, StringDataType.getInstance(), MODEL));
        PERSON_TYPE.addElementDecl(new Element("Name", 1, 1, StringDataType.getInstance(), MODEL));
        PERSON_TYPE.addElementDecl(new Element("Age", 1, 1, IntDataType.getInstance(), MODEL));
        PERSON_TYPE.addElementDecl(new Element("Active", 1, 1, BooleanDataType.getInstance(), MODEL));
        PERSON_TYPE.addElementDecl(new Element("Balance", 0, 1, DecimalDataType.getInstance(), MODEL));
        PERSON_TYPE.addElementDecl(new Element("Points", 0, 1, IntegerDataType.getInstance(), MODEL));
        PERSON_TYPE.addElementDecl(new Element("Nick", 0, -1, StringDataType.getInstance(), MODEL));
        PERSON_TYPE.addElementDecl(ADDRESS);
        PERSON_TYPE.addElementDecl(TAGS);
        PERSON_TYPE.addElementDecl(NOTE);
        // Former reuses ADDRESS_TYPE under a second, repeating element.
        PERSON_TYPE.addElementDecl(new Element("Former", 0, -1, ADDRESS_TYPE, MODEL));
    }

    /**
     * The constructor is private, so MODEL, also returned by getInstance, is the only instance.
     */
    private PersonTestModel() {
    }

    public static PersonTestModel getInstance() {
        return MODEL;
    }

    /**
     * Builds a person with every element set and two nicknames.
     *
     * @return the person
     */
    public static Person createPerson() {
        // Sets both attributes and every element except Points, Tags and Former, with two Nick
        // values. The name contains double quotes, so a text format has to escape them.
        Person person = new Person();
        person.setAttr("id", Integer.valueOf(7));
        person.setAttr("lang", "en");
        person.addElement("Name", "Ann \"Nan\" Lee");
        person.addElement("Age", Integer.valueOf(42));
        person.addElement("Active", Boolean.TRUE);
        person.addElement("Balance", new BigDecimal("12.5"));
        person.addElement("Nick", "Annie");
        person.addElement("Nick", "Nan");
        // Built directly from its object class; the Address constructor binds it to the ADDRESS
        // element.
        ComplexDataObject address = new Address();
        address.addElement("Street", "1 High St");
        address.addElement("Town", "Leeds");
        person.addElement("Address", address);
        ComplexDataObject note = new Note();
        note.setAttr("lang", "fr");
        // The note holds the text "bonjour" as its content and "fr" as its lang attribute.
        note.setContent("bonjour");
        person.addElement("Note", note);
        return person;
    }

    /**
     * The object class of the root type.
     */
    public static class Person extends ComplexDataObject {
        public Person() {
            // Binds each new Person to the PERSON element and through it to PERSON_TYPE.
            super(PERSON);
        }
    }

    /**
     * The object class of the address type.
     */
    public static class Address extends ComplexDataObject {
        public Address() {
            super(ADDRESS);
        }
    }

    /**
     * The object class of the tags type.
     */
    public static class Tags extends ComplexDataObject {
        public Tags() {
            super(TAGS);
        }
    }

    /**
     * The object class of the note type.
     */
    public static class Note extends ComplexDataObject {
        public Note() {
            super(NOTE);
        }
    }
}
