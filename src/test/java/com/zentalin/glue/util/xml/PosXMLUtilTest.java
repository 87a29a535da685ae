/*
 * Reads a classpath XML file into nested maps with PosXMLUtil, once through its default reader and
 * once through PosDOMParser. It builds XML strings from maps and lists with PosXMLGenerator and
 * reads them back, and it runs TestMainXML while capturing standard error. In the maps, element
 * text sits under #text and CDATA under PosXMLParser.XML_CDATA. The default reader gives a map for
 * a single child and a list for repeated ones, while the DOM reader gives a list for every child.
 */
package com.zentalin.glue.util.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.xml.sax.InputSource;

/** XML to a map (SAX and DOM) and back (PosXMLGenerator), through PosXMLUtil. */
public class PosXMLUtilTest {

    /**
     * Unchecked cast that keeps the nested lookups below short.
     */
    private static Map map(Object o) {
        return (Map) o;
    }

    @Test
    public void saxGivesAMapForOneChildAndAListForRepeatedOnes() throws Exception {
        Map plant = map(new PosXMLUtil().loadXMLFromClasspath("utilities/plant.xml").get("plant"));
        assertEquals("P1", plant.get("name"));
        assertEquals("south", plant.get("site"));
        // line occurs three times, so it comes back as a list of maps in document order.
        List lines = (List) plant.get("line");
        assertEquals(3, lines.size());
        assertEquals("L1", map(lines.get(0)).get("id"));
        assertEquals("hot strip", map(lines.get(0)).get(PosXMLParser.XML_CDATA));
        // Escaped markup characters come back decoded in the text.
        assertEquals("a < b & c", map(lines.get(1)).get("#text"));
        // The parser hands "x &amp; y" over in three pieces; they are joined as they came and trimmed once.
        assertEquals("x & y", map(lines.get(2)).get("#text"));
        // note occurs once, so it is a map and not a one-element list.
        assertEquals("only one", map(plant.get("note")).get("#text"));
    }

    @Test
    public void domGivesListsForEveryChild() throws Exception {
        // The resource URL is turned into a File because loadXMLFileName takes a path and
        // loadXMLFile takes a File.
        File file = new File(PosXMLUtilTest.class.getClassLoader().getResource("utilities/plant.xml").toURI());
        PosXMLUtil util = new PosXMLUtil(new PosDOMParser());
        Map plant = map(util.loadXMLFileName(file.getPath()).get("plant"));
        // getXMLDat is evaluated before loadXMLFile runs, so this compares the map left by the
        // path load with a fresh load of the same file.
        assertEquals(util.getXMLDat(), util.loadXMLFile(file));
        assertEquals("P1", plant.get("name"));
        List lines = (List) plant.get("line");
        assertEquals("a < b & c", map(lines.get(1)).get("#text"));
        assertEquals("x & y", map(lines.get(2)).get("#text"));
        // The DOM reader wraps even the single note in a list.
        assertEquals("only one", map(((List) plant.get("note")).get(0)).get("#text"));
        try {
            // The message for a missing file names only the file, not its folder.
            util.loadXMLFileName(new File(file.getParentFile(), "none.xml").getPath());
            fail();
        } catch (Exception e) {
            assertEquals("XML File[none.xml] dose not exists", e.getMessage());
        }
    }

    @Test
    public void generatedXmlReadsBackToTheSameValues() throws Exception {
        // LinkedHashMap keeps insertion order, which the exact string comparison below relies on;
        // the null value becomes an empty element.
        Map header = new LinkedHashMap();
        header.put("tcid", "T100");
        header.put("empty", null);
        List rows = new ArrayList();
        for (int i = 1; i <= 2; i++) {
            Map row = new LinkedHashMap();
            row.put("coil", "C" + i);
            rows.add(row);
        }
        Map data = new LinkedHashMap();
        data.put("header", header);
        data.put("row", rows);
        // A null encoding gives the EUC-KR declaration seen in the expected string.
        String xml = PosXMLGenerator.generateSimpleXMLFromMap(null, "msg", data);
        assertEquals("<?xml version=\"1.0\" encoding=\"EUC-KR\" ?><msg><header><tcid>T100</tcid><empty></empty></header>"
                + "<row><coil>C1</coil></row><row><coil>C2</coil></row></msg>", xml);

        PosXMLUtil util = new PosXMLUtil();
        // Read back this way, every leaf element becomes a map with its text under #text, hence
        // the extra lookup level.
        util.loadXML(new InputSource(new StringReader(xml)));
        Map msg = map(util.getXMLDat().get("msg"));
        assertEquals("T100", map(map(map(msg.get("header")).get("tcid"))).get("#text"));
        assertEquals("C2", map(map(((List) msg.get("row")).get(1)).get("coil")).get("#text"));
        // The & and < characters must be escaped on output for the read-back to give the same
        // text.
        util.loadXML(new InputSource(new StringReader(PosXMLGenerator.generateSimpleXMLFromMap("UTF-8", "msg",
                Collections.singletonMap("maker", "A & B <C>")))));
        assertEquals("A & B <C>", map(map(util.getXMLDat().get("msg")).get("maker")).get("#text"));

        // A null root name gives root, and each list entry becomes one element named row.
        String list = PosXMLGenerator.generateSimpleXMLFromList("UTF-8", null, "row", rows);
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\" ?><root><row><coil>C1</coil></row><row><coil>C2</coil></row></root>", list);
        try {
            // An empty map is refused with a RuntimeException instead of producing an empty
            // document.
            PosXMLGenerator.generateSimpleXMLFromMap("UTF-8", "msg", new LinkedHashMap());
            fail();
        } catch (RuntimeException e) {
            assertEquals("The xml data(Map) is null or empty!", e.getMessage());
        }
    }

    @Test
    public void testMainXmlReadsTheShippedServiceFile() throws Exception {
        // Standard error is redirected into a buffer so any stack trace TestMainXML prints can be
        // checked; the finally restores it even when main throws.
        PrintStream old = System.err;
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        System.setErr(new PrintStream(err, true));
        try {
            TestMainXML.main(new String[0]);
        } finally {
            System.setErr(old);
        }
        // The captured text is the failure message, so a failing run shows what was printed.
        assertTrue(err.toString(), err.toString().indexOf("Exception") < 0);
    }
}
