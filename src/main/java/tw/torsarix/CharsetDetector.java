/*
 * Decodes the bytes once per candidate charset with strict error reporting and counts the bad
 * runs. detect() keeps the lowest count and stores its pick in a static shared by every instance,
 * so a later ambiguous input inherits that pick.
 */
package tw.torsarix;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;

/**
 * Guesses the charset of text received from the computer. detect() returns the index into
 * CHARSET_NAMES of the candidate that decodes the bytes with the fewest malformed sequences;
 * on a tie the earlier candidate wins. Bytes that every candidate decodes alike (plain ASCII) give
 * no evidence: they get the charset picked last from evidence during the app's run (UTF-8 before any).
 */
public final class CharsetDetector
{
	public static final String[] CHARSET_NAMES = { "UTF-8", "Big5", "GBK" };

	/**
	 * Index into CHARSET_NAMES. It is static, so every detector and every call share it, and it is
	 * written only when the counts differ.
	 */
	private static int lastPicked = 0;

	public final int detect(byte[] data)
	{
		int best = 0;
		int bestErrors = Integer.MAX_VALUE;
		int worstErrors = 0;
		for (int i = 0; i < CHARSET_NAMES.length; i++)
		{
			int errors = countErrors(Charset.forName(CHARSET_NAMES[i]), data);
			if (errors < bestErrors)
			{
				best = i;
				bestErrors = errors;
			}
			worstErrors = Math.max(worstErrors, errors);
		}
		// Example: counts {0, 2, 1} give best 0 and worst 2, so 0 is returned and stored. Counts
		// {0, 0, 0} tell the candidates apart in no way, so the stored pick is returned and left
		// as it is.
		if (bestErrors == worstErrors)
			return lastPicked;
		return lastPicked = best;
	}

	private static int countErrors(Charset charset, byte[] data)
	{
		CharsetDecoder decoder = charset.newDecoder()
				.onMalformedInput(CodingErrorAction.REPORT)
				.onUnmappableCharacter(CodingErrorAction.REPORT);
		ByteBuffer in = ByteBuffer.wrap(data);
		CharBuffer out = CharBuffer.allocate(data.length + 1);
		int errors = 0;
		while (in.hasRemaining())
		{
			// endOfInput is true, so a sequence cut off at the end of data also counts as an
			// error.
			CoderResult result = decoder.decode(in, out, true);
			// Underflow (all input used) or overflow of out ends the loop; only an error result
			// goes round again.
			if (!result.isError())
				break;
			errors++;
			// result.length() is the size of the bad run; skipping it lets decoding resume just
			// after it.
			in.position(in.position() + result.length());
		}
		return errors;
	}
}
