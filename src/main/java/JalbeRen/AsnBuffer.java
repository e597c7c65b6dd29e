package JalbeRen;

import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.util.Arrays;

/**
 * DER items with short-form lengths: reads an OBJECT IDENTIFIER, writes tag-length-value items.
 */
public class AsnBuffer {

	private final byte[] input;
	private final ByteArrayOutputStream output = new ByteArrayOutputStream();

	public AsnBuffer() {
		this.input = null;
	}

	public AsnBuffer(byte[] input) {
		this.input = input;
	}

	/** The content of the OBJECT IDENTIFIER that makes up the whole input. */
	public byte[] getOID() throws ParseException {
		if (input == null || input.length < 2 || input[0] != 6 || input[1] != input.length - 2)
			throw new ParseException("not an OBJECT IDENTIFIER", 0);
		return Arrays.copyOfRange(input, 2, input.length);
	}

	public void addItem(int tag, byte[] value) throws ParseException {
		if (value.length > 127)
			throw new ParseException("item too long", output.size());
		output.write(tag);
		output.write(value.length);
		output.write(value, 0, value.length);
	}

	public byte[] getData() {
		return output.toByteArray();
	}
}
