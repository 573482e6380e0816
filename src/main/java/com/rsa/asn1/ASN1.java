package com.rsa.asn1;

/**
 * Class Definition: ASN1
 *
 * Holds the constants used to build ASN.1 templates and two static methods:
 * derEncode, which DER-encodes an array of containers, and berDecode, which
 * decodes BER bytes into an array of containers.
 */

public class ASN1 {

	/* ASN.1 modifiers */

	/**
	 * <code>OPTIONAL</code> This is used to specify an optional element in an ASN.1
	 * template.
	 */
	public final static int OPTIONAL = 0x00010000;
	/**
	 * <code>DEFAULT</code> This is used to specify a default element in an ASN.1
	 * template.
	 */
	public final static int DEFAULT = 0x00020000;
	/** Not exported */
	protected final static int EXPLICIT_FLAG = 0x00040000;
	/** Not exported */
	final static int APP_CLASS_BIT = 0x00400000;
	/** Not exported */
	final static int CONTEXT_CLASS_BIT = 0x00800000;
	/** Not exported */
	final static int PRIVATE_CLASS_BIT = 0x00C00000;
	/** Not exported */
	final static int CHOICE_FLAG = 0x00200000;
	public final static int CONTEXT_IMPLICIT = CONTEXT_CLASS_BIT;
	public final static int CONTEXT_EXPLICIT = 0x00A00000;
	public final static int APP_IMPLICIT = APP_CLASS_BIT;
	public final static int APP_EXPLICIT = 0x00600000;
	public final static int PRIVATE_IMPLICIT = PRIVATE_CLASS_BIT;
	public final static int PRIVATE_EXPLICIT = 0x00E00000;
	public final static int ANY = 0x0000FF00;
	public final static int UNLISTED_OID = 0x01000000;

	public final static int CONSTRUCTED = 0x00002000;
	/** Not exported */
	protected final static int NO_FLAGS = 0x00000000;

	/* ASN.1 tag numbers */

	public final static int SEQUENCE = 0x00001000 | CONSTRUCTED;
	public final static int SET = 0x00001100 | CONSTRUCTED;
	public final static int BOOLEAN = 0x00000100;
	public final static int INTEGER = 0x00000200;
	public final static int ENUMERATED = 0x00000A00;
	public final static int BIT_STRING = 0x00000300;
	public final static int OCTET_STRING = 0x00000400;
	public final static int NULL_STRING = 0x00000500;
	public final static int UTF8_STRING = 0x00000C00;
	public final static int NUMERIC_STRING = 0x00001200;
	public final static int PRINT_STRING = 0x00001300;
	public final static int TELETEX_STRING = 0x00001400;
	public final static int IA5_STRING = 0x00001600;
	public final static int UNIVERSAL_STRING = 0x00001C00;
	public final static int BMP_STRING = 0x00001E00;
	public final static int OBJECT_ID = 0x00000600;
	public final static int UTC_TIME = 0x00001700;
	public final static int GEN_TIME = 0x00001800;

	/* Miscellaneous */

	public final static int SEQUENCE_TAG = 0x30;
	/** Not exported */
	protected final static int OID_TAG_NUMBER = 6;
	public final static int NULL_TAG = 0x05;
	public final static int NO_TAG = NULL_TAG - NULL_TAG;

	/* Internal clutter: masks and flags. */

	/** Not exported */
	final static int LENGTH_FLAG = 0x04000000;
	/** Not exported */
	final static int BYTE_MASK = 0xff;
	/** Not exported */
	final static int ANY_MASK = 0x0000ff00;
	/** Not exported */
	final static int TAG_CLASS_MASK = 0x000f0000;
	/** Not exported */
	final static int PRIVATE_EXPLICIT_BITS = (PRIVATE_EXPLICIT & ~LENGTH_FLAG);
	/** Not exported */
	final static int MULTIPLE_FLAGS = 0x03000000;

	/** Not exported */
	final static int BITS_PER_BYTE = 8;
	/** Not exported */
	final static int TAG_BITS = BITS_PER_BYTE * 2;
	/** Not exported */
	final static int ZERO_LENGTH = 0;
	/** Not exported */
	final static int LENGTH_MASK = 0x3f00;
	/** Not exported */
	final static int SHORT_FORM_MAX = 127;
	/** Not exported */
	final static int STATE_FLAG_S = 36;
	/** Not exported */
	final static int STATE_FLAG_T = STATE_FLAG_S - 1;
	final static int STATE_FLAG_U = 44;
	/** Not exported */
	final static int STATE_FLAG_V = 51;
	/** Not exported */
	final static int STATE_FLAG_W = 52;
	/** Not exported */
	final static int STATE_FLAG_X = 54;
	/** Not exported */
	final static int STATE_FLAG_Y = 60;
	/** Not exported */
	final static int STATE_FLAG_Z = STATE_FLAG_Y + 2;
	/* flag to indicate that this template contains no special handling. */
	public final static int NO_SPECIAL = 0x00000000;

	/**
	 * <code>derEncode</code> DER-encodes the given containers.
	 * <p>
	 * The containers are wrapped in an ASN1Template, encoded into a buffer sized
	 * by derEncodeInit, and the buffer is trimmed if fewer bytes were written.
	 * </p>
	 * 
	 * @param template the containers to encode.
	 * @return a byte array containing the DER encoding of the containers.
	 * @exception ASN_Exception
	 */
	public static byte[] derEncode(ASN1Container[] template) throws ASN_Exception {
		ASN1Template tmpl = new ASN1Template(template);
		byte[] result = new byte[tmpl.derEncodeInit()];
		int encodedLen = tmpl.derEncode(result, 0);
		if (encodedLen == result.length)
			return result;
		byte[] resizedResult = new byte[encodedLen];
		System.arraycopy(result, 0, resizedResult, 0, encodedLen);
		return resizedResult;
	}

	private static final String NULL_INPUT_MESSAGE;
	static {

		char[] cryptStr0 = new String("").toCharArray();

		for (int cryptIter0 = 0, cryptEnd0 = cryptStr0.length; cryptIter0 < cryptEnd0; cryptIter0++)
			cryptStr0[cryptIter0] = (char) (cryptStr0[cryptIter0]
					^ (0x66 ^ ((cryptIter0 % 7 == 0) ? 0x6b : ((cryptIter0 % 7 == 1) ? 0x4e
							: ((cryptIter0 % 7 == 2) ? 0x65 : ((cryptIter0 % 7 == 3) ? 0x30
									: ((cryptIter0 % 7 == 4) ? 0x36 : ((cryptIter0 % 7 == 5) ? 0x7 : 0x5b))))))));
		String cryptRes0 = new String(cryptStr0);
		cryptRes0 = cryptRes0.intern();

		NULL_INPUT_MESSAGE = cryptRes0;
	}

	/**
	 * BER-decodes the bytes starting at <code>offset</code> into the given
	 * containers.
	 * 
	 * @param inputArray the bytes to decode
	 * @param offset     the index at which decoding starts
	 * @param template   the containers to fill
	 * @return the value returned by berDecodeUpdate
	 * @throws ASN_Exception
	 */
	public static int berDecode(byte[] inputArray, int offset, ASN1Container[] template) throws ASN_Exception {
		if (null == inputArray)
			throw new ASN_Exception(NULL_INPUT_MESSAGE);

		ASN1Template tmpl = new ASN1Template(template);
		tmpl.berDecodeInit();
		int bytesConsumed = tmpl.berDecodeUpdate(inputArray, offset, inputArray.length - offset);
		tmpl.berDecodeFinal();
		return bytesConsumed;
	}
}
