/*
 * Checks that captions keep their text and start time when converted to CEA-608 byte pairs and
 * decoded back. Each test builds captions with TimedTextToCEA608Converter, re-marks every command
 * with odd parity in withOddParity as a stream carries them, and feeds the result to
 * CEA608ToTimedTextConverter, whose pending captions hold the decoded text. The second test also
 * splices extra backspace pairs in before the closing commands to show how repeated control codes
 * are counted.
 */
package com.lanteza.wms.timedtext.cea608;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class CEA608RoundTripTest
{
	@Test
	public void textCaptionsSurviveConversionToCEA608AndBack()
	{
		TimedTextToCEA608Converter toCEA608 = new TimedTextToCEA608Converter();
		// The converter is initialised before use; null is passed as its only argument.
		toCEA608.init(null);
		List<TimedTextEntry> entries = new ArrayList<TimedTextEntry>();
		entries.add(new TimedTextEntry(1000, 3000, "Le <i>caf\u00e9</i><br/>est ferm\u00e9 \u266a"));

		CEA608ToTimedTextConverter fromCEA608 = new CEA608ToTimedTextConverter();
		// Captions are fed to the decoder one at a time, in the order the converter returned them.
		for (TimedTextCEA608 caption : toCEA608.convertTextCaptionsToCEA608(null, "fra", entries))
		{
			// the byte pairs go out with odd parity, as in the SEI messages of a stream
			CEA608Command[] commands = caption.getCEA608Commands();
			CEA608Command[] sent = new CEA608Command[commands.length];
			for (int i = 0; i < commands.length; i++)
				sent[i] = withOddParity(commands[i].field, commands[i].command);
			fromCEA608.processNext(new TimedTextCEA608(caption.getStartTime(), caption.getEndTime(), sent));
		}

		List<TimedTextEntry> received = fromCEA608.getPendingCaptions();
		assertEquals(1, received.size());
		// The expected text shows the italic tags dropped, the line break turned into a newline,
		// and the accented letters and the music note kept.
		assertEquals("Le caf\u00e9\nest ferm\u00e9 \u266a", received.get(0).getText());
		assertEquals(1000, received.get(0).getStartTime());
	}

	@Test
	public void aControlCodeSentTwiceAsDoubledPairsActsTwice()
	{
		TimedTextToCEA608Converter toCEA608 = new TimedTextToCEA608Converter();
		toCEA608.init(null);
		List<TimedTextEntry> entries = new ArrayList<TimedTextEntry>();
		entries.add(new TimedTextEntry(1000, 3000, "ABCD"));
		CEA608Command[] commands = toCEA608.convertTextCaptionsToCEA608(null, "eng", entries).get(0).getCEA608Commands();

		// two backspaces, each pair doubled for redundancy, go in before the closing EDM and EOC
		List<CEA608Command> sent = new ArrayList<CEA608Command>();
		for (int i = 0; i < commands.length; i++)
		{
			// The inner loop runs only when i points at the second-to-last command, adding four BS
			// pairs there. Each doubled pair counts once, so there are two backspaces, and they
			// remove C and D from ABCD.
			for (int j = 0; i == commands.length - 2 && j < 4; j++)
				sent.add(withOddParity(commands[i].field, ClosedCaptionCEA608Utils.CONTROLCODES_BS[0]));
			sent.add(withOddParity(commands[i].field, commands[i].command));
		}
		CEA608ToTimedTextConverter fromCEA608 = new CEA608ToTimedTextConverter();
		fromCEA608.processNext(new TimedTextCEA608(1000, 3000, sent.toArray(new CEA608Command[0])));

		assertEquals("AB", fromCEA608.getPendingCaptions().get(0).getText());
	}

	private static CEA608Command withOddParity(short field, short command)
	{
		// Each byte gets its parity bit separately; masking with 0xff keeps a negative high byte
		// from sign-extending over the low half when the two are joined.
		int high = ClosedCaptionCEA608Utils.calcParity((byte)(command >> 8)) & 0xff;
		int low = ClosedCaptionCEA608Utils.calcParity((byte)command) & 0xff;
		return new CEA608Command(field, (short)((high << 8) | low));
	}
}
