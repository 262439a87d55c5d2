/*
 * Builds a minimal MT540 tree of three blocks holding string fields and checks what SwiftMessage
 * derives from it. It reads the numeric type, the direction and the session and sequence numbers
 * parsed from strings, plus a full type that appends field 119 of block 3 once that field has a
 * value. block declares a block's string fields, and add creates a block object, fills it from
 * name/value pairs and attaches it to the root.
 */
package biz.c24.io.api.data.swift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.DataModel;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.StringDataType;

public class SwiftMessageTest {

    private final DataModel model = new DataModel();

    @Test
    public void readsTypeDirectionAndBlocks() {
        ComplexDataType block1 = block("Block1", "ServiceID", "SessionNumber", "SequenceNumber");
        ComplexDataType block2 = block("Block2", "InputOutputIdentifier", "MessageType");
        ComplexDataType block3 = block("Block3", "Field108");
        ComplexDataType messageType = new ComplexDataType();
        messageType.setName("MT540");
        messageType.addElementDecl(new Element("Block1", 1, 1, block1, model));
        messageType.addElementDecl(new Element("Block2", 1, 1, block2, model));
        messageType.addElementDecl(new Element("Block3", 0, 1, block3, model));

        // The root comes from an element wrapping the message type; only Block3 is optional.
        ComplexDataObject root = (ComplexDataObject) new Element("MT540", 1, 1, messageType, model).createObject();
        ComplexDataObject b1 = add(root, "Block1", "ServiceID", "01", "SessionNumber", "1234", "SequenceNumber", "567890");
        add(root, "Block2", "InputOutputIdentifier", "I", "MessageType", "540");
        ComplexDataObject b3 = add(root, "Block3", "Field108", "REF");

        // The wrapper reads the tree at each call, which is why later changes to b3 show up in
        // getFullMessageType.
        SwiftMessage message = new SwiftMessage(root);
        assertEquals(540, message.getMessageType());
        // InputOutputIdentifier "I" makes the message incoming and not outgoing.
        assertTrue(message.isIncoming());
        assertFalse(message.isOutgoing());
        assertFalse(message.isServiceMessage());
        assertFalse(message.isSystemMessage());
        // The string values parse to numbers: "1234" becomes 1234 and "567890" becomes 567890.
        assertEquals(1234, message.getSessionNumber());
        assertEquals(567890, message.getSequenceNumber());
        assertEquals(b1, message.getBlock1());
        // Block 3 without a field 119 declaration gives the plain type
        assertEquals("540", message.getFullMessageType());

        // Declaring Field119 without a value still leaves the type as 540; only the value STP is
        // appended, giving 540STP.
        b3.addElementDecl(new Element("Field119", 0, 1, new StringDataType(), model));
        assertEquals("540", message.getFullMessageType());
        b3.addElement("Field119", "STP");
        assertEquals("540STP", message.getFullMessageType());
    }

    private ComplexDataType block(String name, String... fields) {
        ComplexDataType type = new ComplexDataType();
        type.setName(name);
        for (String field : fields) {
            // Every field is an optional string, so a block can hold any subset of its fields.
            type.addElementDecl(new Element(field, 0, 1, new StringDataType(), model));
        }
        return type;
    }

    /**
     * Takes alternating names and values; an odd count reads one past the end and throws
     * ArrayIndexOutOfBoundsException. The block is attached only after it is filled.
     */
    private static ComplexDataObject add(ComplexDataObject root, String block, String... namesAndValues) {
        ComplexDataObject obj = (ComplexDataObject) root.getElementDecl(block).createObject();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            obj.addElement(namesAndValues[i], namesAndValues[i + 1]);
        }
        root.addElement(block, obj);
        return obj;
    }
}
