/*
 * Version 2 of the format, with the same layout and an identifier that encodes 2.
 */
package biz.c24.io.api.preon.format;

public class PreonFormatInfoV2 extends PreonFormatInfoV1 {
	public PreonFormatInfoV2() {
		super(2);
	}
}
