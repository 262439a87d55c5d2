package biz.c24.io.api.data.swift;

import biz.c24.io.api.data.ComplexDataObject;

/**
 * 
 * This class is used to get header information about the message object
 */
public class SwiftMessage {
	/**
	 * Every getter reads from this object on each call and nothing is cached, so changes to the
	 * tree show up in later results.
	 */
	private ComplexDataObject rootObject;

	private static final String BLOCK_1_NAME = "Block1";

	private static final String BLOCK_2_NAME = "Block2";

	private static final String OUTGOING_BLOCK_2_NAME = "Iblock2";

	private static final String INCOMING_BLOCK_2_NAME = "Oblock2";
	
	private static final String BLOCK_3_NAME = "Block3";

	private static final String BLOCK_4_NAME = "Block4";

	private static final String BLOCK_5_NAME = "Block5";

	private static final String MESSAGE_TYPE_NAME = "MessageType";

	private static final String SERVICE_ID_NAME = "ServiceID";

	private static final String LT_ADDRESS_NAME = "LTAddress";

	private static final String SESSION_NUMBER_NAME = "SessionNumber";

	private static final String SEQUENCE_NUMBER_NAME = "SequenceNumber";

	private static final String FIELD_451_ACCEPT_REJECT_NAME = "Field451AcceptReject";

	private static final String ACCCEPT_REJECT_NAME = "AcceptReject";

	private static final String INPUT_OUTPUT_IDENTIFIER = "InputOutputIdentifier";

	private static final String INCOMING_INDICATOR = "I";

	private static final String OUTGOING_INDICATOR = "O";

	private static final String BLOCK_3_FIELD_119 = "Field119";
	/**
	 * 
	 * @param rootObject the root message object
	 */
	public SwiftMessage(ComplexDataObject rootObject) {
		// Rejecting null here lets every getter use rootObject without its own null check.
		if (rootObject == null) {
			throw new NullPointerException();
		}
		this.rootObject = rootObject;
	}

	/**
	 * @return an integer indicating the message type, or -1 if not found
	 */
	public int getMessageType() {
		int returnVal;
		ComplexDataObject b2 = getBlock2();
		if (b2 == null) {
			return -1;
		}
		if (b2.containsElementDecl(MESSAGE_TYPE_NAME) && b2.getElementCount(MESSAGE_TYPE_NAME) != 0) {
			// Returns -1 only when block 2 or the type is absent. A present but non-numeric type
			// throws NumberFormatException.
			returnVal = Integer.parseInt(b2.getElement(MESSAGE_TYPE_NAME).toString());
		} else {
			return -1;
		}
		return returnVal;
	}

	/**
	 * @return the full message type e.g. if the message type is 540 with a field 119 of 'STP' this whill ouput '540STP'
	 */
	public String getFullMessageType() {
		String returnVal;
		ComplexDataObject b2 = getBlock2();
		ComplexDataObject b3 = getBlock3();
		if (b2 == null) {
			return null;
		}
		if (b2.containsElementDecl(MESSAGE_TYPE_NAME) && b2.getElementCount(MESSAGE_TYPE_NAME) != 0) {
			// Field 119 of block 3 is appended as a suffix, e.g. type "540" with field 119 "STP"
			// gives "540STP". Without block 3 or its field 119 the plain type is returned.
			if(b3 != null && (b3.containsElementDecl(BLOCK_3_FIELD_119) && b3.getElement(BLOCK_3_FIELD_119) != null)){
				returnVal = b2.getElement(MESSAGE_TYPE_NAME).toString() + b3.getElement(BLOCK_3_FIELD_119).toString();
			}else{
				returnVal = b2.getElement(MESSAGE_TYPE_NAME).toString();
			}
		} else {
			return null;
		}
		return returnVal;
	}

	/**
	 * @return true if the message is of incoming type
	 */
	public boolean isIncoming() {
		ComplexDataObject b2 = getBlock2();
		if (b2 == null) {
			return false;
		}
		if (b2.containsElementDecl(INPUT_OUTPUT_IDENTIFIER) && b2.getElementCount(INPUT_OUTPUT_IDENTIFIER) != 0) {
			// Only an element equal to the String "I" gives true. Any other value or type gives
			// false, so isIncoming and isOutgoing can both be false.
			return b2.getElement(INPUT_OUTPUT_IDENTIFIER).equals(INCOMING_INDICATOR);
		} else {
			return false;
		}
	}

	/**
	 * @return true if the message is of outgoing type
	 */
	public boolean isOutgoing() {
		ComplexDataObject b2 = getBlock2();
		if (b2 == null) {
			return false;
		}
		if (b2.containsElementDecl(INPUT_OUTPUT_IDENTIFIER) && b2.getElementCount(INPUT_OUTPUT_IDENTIFIER) != 0) {
			// Only an element equal to the String "O" gives true.
			return b2.getElement(INPUT_OUTPUT_IDENTIFIER).equals(OUTGOING_INDICATOR);
		} else {
			return false;
		}
	}

	/**
	 * @return true if the message is a system message
	 */
	public boolean isSystemMessage() {
		ComplexDataObject b1 = getBlock1();
		if (b1 == null) {
			return false;
		}
		if (b1.containsElementDecl(SERVICE_ID_NAME) && b1.getElementCount(SERVICE_ID_NAME) != 0) {
			int mt = getMessageType();
			// The mt != -1 test is needed because getMessageType returns -1 when the type is
			// missing, which would otherwise pass mt < 100. True only for service id 1 with a type
			// of 0 to 99.
			return Integer.parseInt(b1.getElement(SERVICE_ID_NAME).toString()) == 1 && mt < 100 && mt != -1;
		} else {
			return false;
		}
	}

	/**
	 * @return true if the message is a service message
	 */
	public boolean isServiceMessage() {
		ComplexDataObject b1 = getBlock1();
		if (b1 == null) {
			return false;
		}
		if (b1.containsElementDecl(SERVICE_ID_NAME) && b1.getElementCount(SERVICE_ID_NAME) != 0) {
			// Any service id other than 1 counts, so a message with service id 21 is also a
			// service message.
			return Integer.parseInt(b1.getElement(SERVICE_ID_NAME).toString()) != 1;
		} else {
			return false;
		}
	}

	/**
	 * @return true if the message is an ack message
	 */
	public boolean isAck() {
		ComplexDataObject b1 = getBlock1();
		ComplexDataObject b4 = getBlock4();
		if (b1 == null || b4 == null) {
			return false;
		}
		if (b1.containsElementDecl(SERVICE_ID_NAME) && b1.getElementCount(SERVICE_ID_NAME) != 0) {
			if (b4.containsElementDecl(FIELD_451_ACCEPT_REJECT_NAME) && b4.getElementCount(FIELD_451_ACCEPT_REJECT_NAME) != 0) {
				ComplexDataObject f451 = (ComplexDataObject) b4.getElement(FIELD_451_ACCEPT_REJECT_NAME);
				if (f451.containsElementDecl(ACCCEPT_REJECT_NAME) && f451.getElementCount(ACCCEPT_REJECT_NAME) != 0) {
					// Ack means service id 21 and an AcceptReject of 0. The element is cast to
					// Integer, so any other type throws ClassCastException.
					return (Integer.valueOf(b1.getElement(SERVICE_ID_NAME).toString()) == 21) && ((Integer) f451.getElement(ACCCEPT_REJECT_NAME)) == 0;
				} else {
					return false;
				}
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * @return true if the message is an nak message
	 */
	public boolean isNak() {
		ComplexDataObject b1 = getBlock1();
		ComplexDataObject b4 = getBlock4();
		if (b1 == null || b4 == null) {
			return false;
		}
		if (b1.containsElementDecl(SERVICE_ID_NAME) && b1.getElementCount(SERVICE_ID_NAME) != 0) {
			if (b4.containsElementDecl(FIELD_451_ACCEPT_REJECT_NAME) && b4.getElementCount(FIELD_451_ACCEPT_REJECT_NAME) != 0) {
				ComplexDataObject f451 = (ComplexDataObject) b4.getElement(FIELD_451_ACCEPT_REJECT_NAME);
				if (f451.containsElementDecl(ACCCEPT_REJECT_NAME) && f451.getElementCount(ACCCEPT_REJECT_NAME) != 0) {
					// Nak means service id 21 and an AcceptReject of 1. Same Integer cast as
					// isAck.
					return (Integer.valueOf(b1.getElement(SERVICE_ID_NAME).toString()) == 21) && ((Integer) f451.getElement(ACCCEPT_REJECT_NAME)) == 1;
				} else {
					return false;
				}
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * @return the Block 1 of the message, null if not found
	 */
	public ComplexDataObject getBlock1() {
		// The count check keeps a declared but empty element from being fetched. Each block getter
		// returns null in that case.
		if (rootObject.containsElementDecl(BLOCK_1_NAME) && rootObject.getElementCount(BLOCK_1_NAME) != 0) {
			return (ComplexDataObject) rootObject.getElement(BLOCK_1_NAME);
		} else {
			return null;
		}
	}

	/**
	 * @return the Block 2 of the message, null if not found
	 */
	public ComplexDataObject getBlock2() {
		// Order matters: a "Block2" wrapper wins, and inside it "Iblock2" is tried before
		// "Oblock2". If neither child is present the wrapper itself is returned. Only without a
		// wrapper are root-level "Iblock2" then "Oblock2" tried.
		if (rootObject.containsElementDecl(BLOCK_2_NAME) && rootObject.getElementCount(BLOCK_2_NAME) > 0) {
			ComplexDataObject block2 = (ComplexDataObject) rootObject.getElement(BLOCK_2_NAME);
			if (block2.containsElementDecl(OUTGOING_BLOCK_2_NAME) && block2.getElementCount(OUTGOING_BLOCK_2_NAME) > 0) {
				return (ComplexDataObject) block2.getElement(OUTGOING_BLOCK_2_NAME);
			}else if (block2.containsElementDecl(INCOMING_BLOCK_2_NAME) && block2.getElementCount(INCOMING_BLOCK_2_NAME) > 0) {
				return (ComplexDataObject) block2.getElement(INCOMING_BLOCK_2_NAME);
			}
			return block2;
		} else if (rootObject.containsElementDecl(OUTGOING_BLOCK_2_NAME) && rootObject.getElementCount(OUTGOING_BLOCK_2_NAME) > 0) {
			return (ComplexDataObject) rootObject.getElement(OUTGOING_BLOCK_2_NAME);
		} else if (rootObject.containsElementDecl(INCOMING_BLOCK_2_NAME) && rootObject.getElementCount(INCOMING_BLOCK_2_NAME) > 0) {
			return (ComplexDataObject) rootObject.getElement(INCOMING_BLOCK_2_NAME);
		}else {
			return null;
		}
	}

	/**
	 * @return the Block 3 of the message, null if not found
	 */
	public ComplexDataObject getBlock3() {
		if (rootObject.containsElementDecl(BLOCK_3_NAME) && rootObject.getElementCount(BLOCK_3_NAME) != 0) {
			return (ComplexDataObject) rootObject.getElement(BLOCK_3_NAME);
		} else {
			return null;
		}
	}

	/**
	 * @return the Block 4 of the message, null if not found
	 */
	public ComplexDataObject getBlock4() {
		if (rootObject.containsElementDecl(BLOCK_4_NAME) && rootObject.getElementCount(BLOCK_4_NAME) != 0) {
			return (ComplexDataObject) rootObject.getElement(BLOCK_4_NAME);
		} else {
			return null;
		}
	}

	/**
	 * @return the Block 5 of the message, null if not found
	 */
	public ComplexDataObject getBlock5() {
		if (rootObject.containsElementDecl(BLOCK_5_NAME) && rootObject.getElementCount(BLOCK_5_NAME) != 0) {
			return (ComplexDataObject) rootObject.getElement(BLOCK_5_NAME);
		} else {
			return null;
		}
	}

	/**
	 * @return the Source LT address of the message, null if not found
	 */
	public ComplexDataObject getSourceLTAddress() {
		ComplexDataObject b1 = getBlock1();
		if (b1 == null) {
			return null;
		}
		if (b1.containsElementDecl(LT_ADDRESS_NAME) && b1.getElementCount(LT_ADDRESS_NAME) != 0) {
			return (ComplexDataObject) b1.getElement(LT_ADDRESS_NAME);
		} else {
			return null;
		}
	}

	/**
	 * @return the Target LT address of the message, null if not found
	 */
	public ComplexDataObject getTargetLTAddress() {
		// The target address comes from block 2, while the source address comes from block 1.
		ComplexDataObject b2 = getBlock2();
		if (b2 == null) {
			return null;
		}
		if (b2.containsElementDecl(LT_ADDRESS_NAME) && b2.getElementCount(LT_ADDRESS_NAME) != 0) {
			return (ComplexDataObject) b2.getElement(LT_ADDRESS_NAME);
		} else {
			return null;
		}
	}

	/**
	 * @return the session number of the message, -1 if not found
	 */
	public int getSessionNumber() {
		int returnVal;
		ComplexDataObject b1 = getBlock1();
		if (b1 == null) {
			return -1;
		}
		if (b1.containsElementDecl(SESSION_NUMBER_NAME) && b1.getElementCount(SESSION_NUMBER_NAME) != 0) {
			// A non-numeric session number throws NumberFormatException rather than returning -1.
			returnVal = Integer.parseInt(b1.getElement(SESSION_NUMBER_NAME).toString());
		} else {
			return -1;
		}
		return returnVal;
	}

	/**
	 * @return the sequence number of the message, -1 if not found
	 */
	public int getSequenceNumber() {
		int returnVal;
		ComplexDataObject b1 = getBlock1();
		if (b1 == null) {
			return -1;
		}
		if (b1.containsElementDecl(SEQUENCE_NUMBER_NAME) && b1.getElementCount(SEQUENCE_NUMBER_NAME) != 0) {
			// A non-numeric sequence number throws NumberFormatException rather than returning -1.
			returnVal = Integer.parseInt(b1.getElement(SEQUENCE_NUMBER_NAME).toString());
		} else {
			return -1;
		}
		return returnVal;
	}
	
	public ComplexDataObject getMessageObject(){
		// The same root object is returned, so changes made through it are seen by this wrapper.
		return rootObject;
	}

}
