/*
 * Builds two hand-made models in a static initializer for XMLSourceTest. MODEL holds Doc in
 * urn:xml-test, and PARTY_MODEL holds a Party type from which Company is derived. The shared
 * elements and types are created as static fields first and completed in the static block, so the
 * Doc, Party and Company object classes can pass DOC, PARTY and COMPANY_TYPE to their superclass.
 * newDoc returns a populated Doc for the round-trip test.
 */
package biz.c24.io.api.presentation;

import biz.c24.io.api.data.AnyElement;
import biz.c24.io.api.data.Attribute;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.ContentModelEnum;
import biz.c24.io.api.data.DataModel;
import biz.c24.io.api.data.DecimalDataType;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.FormEnum;
import biz.c24.io.api.data.IntDataType;
import biz.c24.io.api.data.NamespaceMapping;
import biz.c24.io.api.data.SimpleDataType;
import biz.c24.io.api.data.StringDataType;

import java.math.BigDecimal;

/**
 * A small model with a target namespace, built as generated model code would build it.
 * <pre>
 * Doc (urn:xml-test, elements qualified)
 *   &#64;id    int, required
 *   &#64;lang  string, optional, default "en"
 *   &#64;ver   string, optional, fixed "1"
 *   title  string 1..1
 *   item   0..n, decimal content, &#64;ccy string optional
 *   pick   0..1, choice of a (int) or b (string)
 *   para   0..1, mixed, em (string) 0..n
 *   nothing string 1..1, nillable
 *   ext    0..1, any elements
 *   note   string 0..1
 * </pre>
 */
final class XmlTestModel {

    static final String NS = "urn:xml-test";

    /**
     * The XML Schema instance namespace; newDoc maps it to the xsi prefix, and the xsi:type test
     * declares it.
     */
    static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    static final DataModel MODEL = new DataModel();

    static final ComplexDataType DOC_TYPE = new ComplexDataType();

    /**
     * The root element is created before DOC_TYPE is filled in; the static block completes the
     * type.
     */
    static final Element DOC = new Element("Doc", 1, 1, DOC_TYPE, MODEL);

    /**
     * A model with no target namespace: Doc holds party (Party: pname), for which Company (Party
     * with regNo) may stand through xsi:type. Each type has its own object class.
     */
    static final DataModel PARTY_MODEL = new DataModel();

    static final ComplexDataType COMPANY_TYPE = new ComplexDataType();

    /**
     * PARTY's type is created inline and fetched back with getType() in the static block.
     */
    static final Element PARTY = new Element("party", 1, 1, new ComplexDataType(), PARTY_MODEL);

    /**
     * Also named Doc, but in PARTY_MODEL, so its children have no namespace.
     */
    static final Element PARTY_DOC = new Element("Doc", 1, 1, new ComplexDataType(), PARTY_MODEL);

    static {
        MODEL.setName("XmlTest");
        MODEL.setTargetNamespace(NS);
        // Qualified elements place the children in NS too, which matches the default xmlns in the
        // test documents.
        MODEL.setElementFormDefault(FormEnum.QUALIFIED);

        ComplexDataType itemType = new ComplexDataType();
        itemType.setName("Item");
        itemType.setModel(MODEL);
        // Item has simple decimal content plus an attribute, so item text such as "abc" fails to
        // read.
        itemType.setContentType((SimpleDataType) DecimalDataType.getInstance());
        itemType.addAttrDecl(new Attribute("ccy", 0, 1, StringDataType.getInstance(), MODEL));

        ComplexDataType pickType = new ComplexDataType();
        pickType.setName("Pick");
        pickType.setModel(MODEL);
        // A choice of a or b: one element, which is why a pick holding both is rejected.
        pickType.setContentModel(ContentModelEnum.CHOICE);
        pickType.addElementDecl(new Element("a", 1, 1, IntDataType.getInstance(), MODEL));
        pickType.addElementDecl(new Element("b", 1, 1, StringDataType.getInstance(), MODEL));

        ComplexDataType paraType = new ComplexDataType();
        paraType.setName("Para");
        paraType.setModel(MODEL);
        // Mixed, so text around em elements is kept as mixed content by index.
        paraType.setMixed(true);
        paraType.addElementDecl(new Element("em", 0, -1, StringDataType.getInstance(), MODEL));

        ComplexDataType extType = new ComplexDataType();
        extType.setName("Ext");
        extType.setModel(MODEL);
        // A wildcard 0..n: ext accepts elements the model does not declare when they can be
        // resolved or are allowed.
        extType.addElementDecl(new AnyElement(0, -1, MODEL));

        DOC_TYPE.setName("Doc");
        DOC_TYPE.setModel(MODEL);
        // Makes reads of Doc produce XmlTestModel.Doc instances.
        DOC_TYPE.setValidObjectClass(Doc.class);
        // id is required and typed int, so id='x' fails.
        DOC_TYPE.addAttrDecl(new Attribute("id", 1, 1, IntDataType.getInstance(), MODEL));
        Attribute lang = new Attribute("lang", 0, 1, StringDataType.getInstance(), MODEL);
        lang.setDefaultValue("en");
        DOC_TYPE.addAttrDecl(lang);
        Attribute ver = new Attribute("ver", 0, 1, StringDataType.getInstance(), MODEL);
        ver.setFixedValue("1");
        DOC_TYPE.addAttrDecl(ver);
        // The order of these declarations sets the element order that validation enforces, with
        // nothing before note.
        DOC_TYPE.addElementDecl(new Element("title", 1, 1, StringDataType.getInstance(), MODEL));
        DOC_TYPE.addElementDecl(new Element("item", 0, -1, itemType, MODEL));
        DOC_TYPE.addElementDecl(new Element("pick", 0, 1, pickType, MODEL));
        DOC_TYPE.addElementDecl(new Element("para", 0, 1, paraType, MODEL));
        Element nothing = new Element("nothing", 1, 1, StringDataType.getInstance(), MODEL);
        // Nillable, so nothing may be present with no value; newDoc gives it null.
        nothing.setNillable(true);
        DOC_TYPE.addElementDecl(nothing);
        DOC_TYPE.addElementDecl(new Element("ext", 0, 1, extType, MODEL));
        DOC_TYPE.addElementDecl(new Element("note", 0, 1, StringDataType.getInstance(), MODEL));

        ComplexDataType partyType = (ComplexDataType) PARTY.getType();
        partyType.setName("Party");
        partyType.setModel(PARTY_MODEL);
        partyType.setValidObjectClass(Party.class);
        partyType.addElementDecl(new Element("pname", 1, 1, StringDataType.getInstance(), PARTY_MODEL));
        COMPANY_TYPE.setName("Company");
        COMPANY_TYPE.setModel(PARTY_MODEL);
        COMPANY_TYPE.setValidObjectClass(Company.class);
        COMPANY_TYPE.setBaseType(partyType, true);
        // Company redeclares pname before regNo, so its content is pname then regNo.
        COMPANY_TYPE.addElementDecl(new Element("pname", 1, 1, StringDataType.getInstance(), PARTY_MODEL));
        COMPANY_TYPE.addElementDecl(new Element("regNo", 1, 1, StringDataType.getInstance(), PARTY_MODEL));
        // Links Company to Party as a derived type, which the xsi:type test depends on when it
        // reads a Company where party is declared.
        partyType.addDerivedType(COMPANY_TYPE);
        ((ComplexDataType) PARTY_DOC.getType()).addElementDecl(PARTY);
    }

    /**
     * Only static members; no instances.
     */
    private XmlTestModel() {
    }

    /**
     * The object class of the root type.
     */
    public static class Doc extends ComplexDataObject {
        /**
         * Objects of this class belong to the DOC element.
         */
        public Doc() {
            super(DOC);
        }
    }

    public static class Party extends ComplexDataObject {
        public Party() {
            super(PARTY);
        }

        /**
         * Lets a subclass keep the party element while supplying its own type.
         */
        Party(ComplexDataType type) {
            super(PARTY, type);
        }
    }

    public static class Company extends Party {
        public Company() {
            super(COMPANY_TYPE);
        }
    }

    /**
     * @return A document using every declaration but ext, with the xsi prefix mapped.
     */
    static Doc newDoc() {
        // Builds a Doc that uses every declaration except ext.
        Doc doc = new Doc();
        // Maps the xsi prefix so the written output carries the namespace declaration.
        doc.addNamespaceMapping(new NamespaceMapping(XSI, "xsi"));
        doc.setAttr("id", Integer.valueOf(7));
        // & and < must be escaped on write and restored on read for the round trip to match.
        doc.addElement("title", "Fish & <chips>");
        // Two items; the second has no ccy, which exercises the optional attribute.
        doc.addElement("item", item("12.50", "GBP"));
        doc.addElement("item", item("3", null));
        // createObject on the declaration gives an object of the Pick type.
        ComplexDataObject pick = (ComplexDataObject) doc.getElementDecl("pick").createObject();
        pick.addElement("b", "bee");
        doc.addElement("pick", pick);
        ComplexDataObject para = (ComplexDataObject) doc.getElementDecl("para").createObject();
        // Text at index 0, then em, then text at index 1, which reads as "Some <em>bold</em>
        // text".
        para.setMixedContent("Some ", 0);
        para.addElement("em", "bold");
        para.setMixedContent(" text", 1);
        doc.addElement("para", para);
        doc.addElement("nothing", null);
        doc.addElement("note", "last");
        return doc;
    }

    /**
     * Builds an Item with decimal content and sets ccy only when it is non-null.
     */
    private static ComplexDataObject item(String amount, String ccy) {
        ComplexDataObject item = (ComplexDataObject) DOC_TYPE.getElementDecl("item").createObject();
        item.setContent(new BigDecimal(amount));
        if (ccy != null) {
            item.setAttr("ccy", ccy);
        }
        return item;
    }
}
