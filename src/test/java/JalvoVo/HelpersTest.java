/*
 * Unit checks for helpers that need no device. They cover the CRC and Base64 encoders, the
 * Boolean2 word forms, DaysMask text and range, features gated by OS version, and the two Version
 * parsers. They also check the Packet hex dump layout and the library version strings.
 */
package JalvoVo;

import static org.junit.Assert.*;

import JalvoVo.Encoding.Base64;
import JalvoVo.Encoding.CRC16;
import JalvoVo.General.AssemblyInfo;
import JalvoVo.Helpers.Boolean2;
import JalvoVo.Helpers.Features;
import JalvoVo.Helpers.HelperLibrary;
import JalvoVo.Helpers.Masks.DaysMask;
import JalvoVo.Helpers.Packet;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

import org.junit.Test;

/** Job 26: the small helpers. */
public class HelpersTest {

	@Test
	public void crc16CheckValue() {
		byte[] b = "x123456789".getBytes(StandardCharsets.US_ASCII);
		// Offset 1 skips the leading x, so the CRC covers exactly 123456789, the usual check
		// input, whose CRC-16/ARC value is 0xBB3D.
		assertEquals(0xBB3D, CRC16.crc16(b, 1, 9));
	}

	@Test
	public void base64MatchesJavaWithTrailingCrlf() {
		for (String s : new String[] {"admin:admin", "a", "ab", "abc", "user:secret-pass"}) {
			String expected = java.util.Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.US_ASCII));
			// Inputs of 1, 2 and 3 bytes cover two padding characters, one, and none.
			assertEquals(expected + "\r\n", Base64.base64Encode(s));
		}
		// long text is split into lines of 76 characters
		String lines = Base64.base64Encode("x".repeat(60));
		// 60 bytes encode to 80 characters, so the first line break must fall after character 76.
		assertEquals(76, lines.indexOf("\r\n"));
	}

	@Test
	public void boolean2ParsesAndRepresents() {
		for (String s : new String[] {"true", "Enabled", "ON", "yes"})
			assertTrue(s, Boolean2.parseBoolean(s));
		// "1" counts as false, so only the listed words parse as true.
		for (String s : new String[] {"false", "disabled", "off", "no", "1"})
			assertFalse(s, Boolean2.getBoolean(s));
		assertEquals("enabled", new Boolean2(true, Boolean2.ENABLE_DISABLE).toString());
		// The string is parsed first and then shown in the chosen pair's words: off becomes false,
		// which prints as no.
		assertEquals("no", new Boolean2("off", Boolean2.YES_NO).toString());
		assertEquals("on", new Boolean2("yes", Boolean2.ON_OFF).toString());
		assertEquals("true", new Boolean2("enabled").toString());
		assertSame(Boolean2.TRUE, Boolean2.valueOf("Yes"));
		// compareTo must return exactly 1 and -1, not just any positive or negative value.
		assertEquals(1, Boolean2.TRUE.compareTo(Boolean2.FALSE));
		assertEquals(-1, Boolean2.FALSE.compareTo(Boolean2.TRUE));
		assertEquals(Boolean2.FALSE, new Boolean2("off", Boolean2.ON_OFF));
	}

	@Test
	public void daysMaskText() {
		assertEquals("Weekdays", new DaysMask(DaysMask.WEEKDAYS).toString());
		assertEquals("Weekends", new DaysMask(DaysMask.WEEKENDS).toString());
		// Bits 1, 8 and 64 name Sun, Wed and Sat; isValidDay(4) on mask 8 shows that days are
		// numbered from 1 there.
		assertEquals("Sun, Wed, Sat", new DaysMask(1 + 8 + 64).toString());
		assertTrue(new DaysMask(8).isValidDay(4));
		try {
			new DaysMask(128);
			fail();
		} catch (IllegalArgumentException e) {
		}
	}

	@Test
	public void featuresByVersion() {
		// FOUR_ROUT begins at 2.14.17, so one patch below is refused; an unknown feature name is
		// refused even at 9.9.9.
		assertTrue(Features.isFeatureAvailable(Features.FOUR_ROUT, new JalvoVo.Helpers.Version("2.14.17")));
		assertFalse(Features.isFeatureAvailable(Features.FOUR_ROUT, new JalvoVo.Helpers.Version("2.14.16")));
		assertTrue(Features.isFeatureAvailable(Features.TEN_VOLT, new JalvoVo.Helpers.Version("2.11.275")));
		assertTrue(Features.isFeatureAvailable(Features.RTD, new JalvoVo.Helpers.Version("2.13.86")));
		assertFalse(Features.isFeatureAvailable(Features.RTD, new JalvoVo.Helpers.Version("2.13.85")));
		assertFalse(Features.isFeatureAvailable("Unknown", new JalvoVo.Helpers.Version("9.9.9")));
		assertEquals("Device available in OS version 2.11.275 or later", Features.getAvailVersion(Features.TYPEFE));
	}

	@Test
	public void versionsOrder() {
		JalvoVo.Helpers.Version h = new JalvoVo.Helpers.Version("4.1");
		// A missing third part prints as 0.
		assertEquals("4.1.0", h.toString());
		assertTrue(h.compareTo(new JalvoVo.Helpers.Version(4, 0, 9)) > 0);
		assertTrue(h.compareTo(new JalvoVo.Helpers.Version(4, 1, 1)) < 0);
		assertTrue(h.compareTo(new JalvoVo.Helpers.Version(5, 0, 0)) < 0);

		// Unqualified Version is JalvoVo.Version from this package; it drops a leading v and takes
		// the number after -rc or -b as the third part.
		assertEquals("1.2.3", new Version("v1.2-rc3").toString());
		assertEquals("0.9.2", new Version("0.9-b2").toString());
		assertTrue(new Version("v1.2-rc3").compareTo(new Version("1.2.4")) < 0);
		// Parts compare as numbers, so 9 comes before 10.
		assertTrue(new Version("0.9.3").compareTo(new Version("0.10")) < 0);
		assertEquals(0, new Version("1.2").compareTo(new Version(1, 2, 0)));
	}

	@Test
	public void packetHexDump() {
		Packet p = new Packet(">");
		// Month 2 is March because GregorianCalendar months start at 0.
		p.time = new GregorianCalendar(2020, 2, 15, 10, 47, 5).getTimeInMillis();
		p.bytes = "0123456789ABCDEF\001Z".getBytes(StandardCharsets.US_ASCII);
		String[] lines = p.toString().split("\r\n");
		// 18 bytes give a header line and two dump lines, of 16 bytes and 2 bytes.
		assertEquals(3, lines.length);
		assertTrue(lines[0], lines[0].startsWith("> @ " + new SimpleDateFormat("EEE, 2020-03-15 10:47:05").format(p.time)));
		// Each line shows two groups of eight hex bytes and then the printable text, with a dot
		// for bytes such as 0x01.
		assertEquals("30 31 32 33 34 35 36 37   38 39 41 42 43 44 45 46   01234567 89ABCDEF", lines[1]);
		// The short last line is padded so its text column lines up with that of a full line.
		assertEquals("01 5a " + " ".repeat(44) + "  .Z", lines[2]);
	}

	@Test
	public void versionStrings() {
		assertEquals("4.8.811.935", JniorSession.getVersion());
		assertEquals(JniorSession.getVersion(), AssemblyInfo.getVersion());
		assertEquals("1.6.401.1616", HelperLibrary.getVersion());
		assertEquals(HelperLibrary.getVersion(), JalvoVo.Helpers.General.AssemblyInfo.getVersion());
	}
}
