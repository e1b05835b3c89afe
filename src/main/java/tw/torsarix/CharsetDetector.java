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
 * on a tie the earlier candidate wins.
 */
public final class CharsetDetector
{
	public static final String[] CHARSET_NAMES = { "UTF-8", "Big5", "GBK" };

	public final int detect(byte[] data)
	{
		int best = 0;
		int bestErrors = Integer.MAX_VALUE;
		for (int i = 0; i < CHARSET_NAMES.length; i++)
		{
			int errors = countErrors(Charset.forName(CHARSET_NAMES[i]), data);
			if (errors < bestErrors)
			{
				best = i;
				bestErrors = errors;
			}
		}
		return best;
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
			CoderResult result = decoder.decode(in, out, true);
			if (!result.isError())
				break;
			errors++;
			in.position(in.position() + result.length());
		}
		return errors;
	}
}
