/*
 * Tests XMLTool's helpers for building element trees, finding elements by slash-separated paths,
 * converting element text to numbers and dates, changing and removing elements, and writing and
 * reading XML files and streams. Each test builds its own tree, so tests share no state. File
 * tests use a per-test temporary folder. Expected errors go through assertFails, which accepts
 * only an XMLException whose message contains a given fragment.
 */
package br.com.bb.apoiodesenvolvimentoproducao.udi.xml;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Date;

import com.sun.management.UnixOperatingSystemMXBean;
import org.jdom.Element;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XMLToolTest{

	/**
	 * JUnit creates a fresh folder before each test and deletes it afterwards, so files made by
	 * write or newFile never carry over between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Stores the given text as UTF-8 bytes in a new temporary file and returns it for use as a
	 * parse fixture.
	 */
	private File write(String xml) throws Exception{
		File f = tmp.newFile();
		Files.write(f.toPath(), xml.getBytes("UTF-8"));
		return f;
	}

	/**
	 * If the call returns normally, fail throws an AssertionError, which is not caught here. Any
	 * exception other than XMLException also escapes and fails the test. The actual message is
	 * shown when the fragment is missing.
	 */
	private static void assertFails(String messagePart, Runnable call){
		try{
			call.run();
			fail("XMLException expected");
		}catch(XMLException ex){
			assertTrue(ex.getMessage(), ex.getMessage().contains(messagePart));
		}
	}

	@Test
	public void buildsATree(){
		Element root = XMLTool.createElement("root");
		// An empty value gives empty text, not null.
		assertEquals("", XMLTool.createElement("a", "").getText());
		XMLTool.addElement(root, "s", "text");
		XMLTool.addElement(root, "i", 1);
		XMLTool.addElement(root, "l", 2L);
		XMLTool.addElement(root, "d", 3.5);
		XMLTool.addElement(root, "f", 4.5f);
		assertTrue(XMLTool.addElement(root, XMLTool.createElement("c", "v")));
		XMLTool.addElement(root, "empty");

		assertEquals("text", root.getChildText("s"));
		assertEquals("1", root.getChildText("i"));
		assertEquals("2", root.getChildText("l"));
		assertEquals("3.5", root.getChildText("d"));
		assertEquals("4.5", root.getChildText("f"));
		assertEquals("v", root.getChildText("c"));
		// Seven children: s, i, l, d, f, c and empty.
		assertEquals(7, root.getChildren().size());
		// A null String value is rejected with an error naming addElement.
		assertFails("addElement", () -> XMLTool.addElement(root, "x", (String)null));
	}

	@Test
	public void findsElementsByPathDepthFirst(){
		Element root = XMLTool.createElement("root");
		// This first a has no b child, so finding a/b proves the search moves on to the second a.
		XMLTool.addElement(XMLTool.addElement(root, "a"), "x");
		Element a2 = XMLTool.addElement(root, "a");
		Element b1 = XMLTool.addElement(a2, "b", "1");
		XMLTool.addElement(a2, "b", "2");

		assertSame(b1, XMLTool.getElement(root, "a/b"));
		assertNull(XMLTool.getElement(root, "a/z"));
		Element[] bs = XMLTool.getElements(root, "a/b");
		assertEquals(2, bs.length);
		assertEquals("2", bs[1].getText());
		assertEquals(0, XMLTool.getElements(root, "a/z").length);
		// With no path, getElements returns the element's direct children, here the two b
		// elements.
		assertEquals(2, XMLTool.getElements(a2).length);
		assertEquals("b", XMLTool.getName(b1));
		assertNull(XMLTool.getName(null));
	}

	@Test
	public void readsValues(){
		Element root = XMLTool.createElement("root");
		XMLTool.addElement(root, "n", "7");
		XMLTool.addElement(root, "n", "8");
		XMLTool.addElement(root, "x", "1.5");
		Element bad = XMLTool.addElement(root, "bad", "abc");
		Element empty = XMLTool.addElement(root, "empty");
		Calendar c = Calendar.getInstance();
		c.set(2024, Calendar.MARCH, 5, 14, 30, 0);
		// Calendar.getInstance keeps the current milliseconds. Clearing them makes the expected
		// Date a whole second, which the round trip through element text below must reproduce
		// exactly.
		c.set(Calendar.MILLISECOND, 0);
		Date date = c.getTime();

		assertEquals("7", XMLTool.getValue(root, "n"));
		assertNull(XMLTool.getValue(root, "none"));
		assertArrayEquals(new String[]{"7", "8"}, XMLTool.getValues(root, "n"));
		// The first of the two n elements, 7, is the one converted.
		assertEquals(Integer.valueOf(7), XMLTool.getInt(root, "n"));
		assertEquals(Long.valueOf(7), XMLTool.getLong(root, "n"));
		assertEquals(Double.valueOf(1.5), XMLTool.getDouble(root, "x"));
		assertEquals(Float.valueOf(1.5f), XMLTool.getFloat(root, "x"));
		assertEquals(date, XMLTool.getDate(XMLTool.addElement(root, "date", date)));

		// An element with no text converts to null rather than failing.
		assertNull(XMLTool.getInt(empty));
		assertNull(XMLTool.getLong(empty));
		assertNull(XMLTool.getDouble(empty));
		assertNull(XMLTool.getFloat(empty));
		assertNull(XMLTool.getDate(empty));

		assertFails("Erro no elemento bad", () -> XMLTool.getInt(bad));
		assertFails("Erro no elemento bad", () -> XMLTool.getLong(bad));
		assertFails("Erro no elemento bad", () -> XMLTool.getDouble(bad));
		assertFails("Erro no elemento bad", () -> XMLTool.getFloat(bad));
		assertFails("Erro no elemento bad", () -> XMLTool.getDate(bad));
		// A missing path still fails, with an error naming getValue(Element). By contrast,
		// getValue(root, "none") above returns null.
		assertFails("getValue(Element)", () -> XMLTool.getInt(root, "none"));
	}

	@Test
	public void changesAValue(){
		Element root = XMLTool.createElement("root");
		Element b = XMLTool.addElement(XMLTool.addElement(root, "a"), "b", "old");

		// changeValue returns the element it changed, and null when the path matches nothing.
		assertSame(b, XMLTool.changeValue(root, "a/b", "new"));
		assertEquals("new", b.getText());
		assertNull(XMLTool.changeValue(root, "a/z", "new"));
	}

	@Test
	public void removesAnElement(){
		Element root = XMLTool.createElement("root");
		Element a = XMLTool.addElement(root, "a");
		Element b = XMLTool.addElement(a, "b");
		XMLTool.addElement(a, "c");

		// Only b is detached; its sibling c stays. A second removal finds nothing and returns
		// null.
		assertSame(b, XMLTool.removeElement(root, "a/b"));
		assertNull(a.getChild("b"));
		assertNotNull(a.getChild("c"));
		assertNull(XMLTool.removeElement(root, "a/b"));
	}

	@Test
	public void writesATreeToAFile() throws Exception{
		Element root = XMLTool.createElement("root");
		XMLTool.addElement(root, "a", "1");
		File f = tmp.newFile();

		XMLTool.elementToFile(root, f.getPath());
		String xml = new String(Files.readAllBytes(f.toPath()), "UTF-8");
		// Output is pretty-printed, with each child on its own line indented by two spaces.
		assertTrue(xml, xml.contains("\n  <a>1</a>"));
		// A directory is not a writable file path, so writing must fail.
		assertFails("elementToFile", () -> XMLTool.elementToFile(root, tmp.getRoot().getPath()));
	}

	@Test
	public void readsATreeFromAStream(){
		Element root = new XMLTool().fileToElement(new ByteArrayInputStream("<r><a>1</a></r>".getBytes()));
		assertEquals("1", XMLTool.getValue(root, "a"));
		// The unclosed root makes the stream malformed.
		assertFails("fileToElement", () -> new XMLTool().fileToElement(new ByteArrayInputStream("<r>".getBytes())));
	}

	@Test
	public void readsATreeFromAFileCollapsingWhitespace() throws Exception{
		// Runs of spaces and newlines inside text collapse to one space and are trimmed. An
		// attribute split across a line still parses.
		Element root = XMLTool.fileToElementAbs(write("<r>\n  <a>  hello   world  </a>\n  <b\nx=\"1\">foo\nbar</b>\n</r>").getPath());
		assertEquals("hello world", XMLTool.getValue(root, "a"));
		assertEquals("foo bar", XMLTool.getValue(root, "b"));
		assertEquals("1", XMLTool.getElement(root, "b").getAttributeValue("x"));
		assertFails("fileToElement", () -> XMLTool.fileToElementAbs(new File(tmp.getRoot(), "none.xml").getPath()));
		String malformed = write("<r>").getPath();
		// The cast only works on JVMs that expose Unix descriptor counts. Equal counts before and
		// after the failed parse show the file was closed on error.
		UnixOperatingSystemMXBean os = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
		long open = os.getOpenFileDescriptorCount();
		assertFails("fileToElement", () -> XMLTool.fileToElementAbs(malformed));
		assertEquals(open, os.getOpenFileDescriptorCount());
		File latin = tmp.newFile();
		// The encoding in the XML declaration, not UTF-8, decides how the bytes are read.
		Files.write(latin.toPath(), "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><r>ação</r>".getBytes("ISO-8859-1"));
		assertEquals("ação", XMLTool.fileToElementAbs(latin.getPath()).getText());
	}

	@Test
	public void readersDoNotReadExternalEntities() throws Exception{
		File secret = write("SECRET");
		// Entity e points at the secret file. The expected text shows e expanding to nothing,
		// while the internal entity i and the predefined &amp; still resolve, for both the file
		// and the stream reader.
		String xml = "<!DOCTYPE a [<!ENTITY e SYSTEM \"" + secret.toURI() + "\"><!ENTITY i \"inner\">]><a>&e;|&i;|&amp;</a>";

		assertEquals("|inner|&", XMLTool.fileToElementAbs(write(xml).getPath()).getText());
		assertEquals("|inner|&", new XMLTool().fileToElement(new ByteArrayInputStream(xml.getBytes())).getText());
	}
}
