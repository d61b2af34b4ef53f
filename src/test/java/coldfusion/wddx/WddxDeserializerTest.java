/*
 * Checks that WddxDeserializer turns a WDDX packet into plain Java values (strings, doubles,
 * booleans, nulls, lists and maps) and throws on input it cannot read.
 */
package coldfusion.wddx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.StringReader;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;

class WddxDeserializerTest {

    private static Object read(String data) throws Exception {
        // Wraps the fragment in the packet envelope, with an empty header, so each test supplies
        // only the data value.
        String packet = "<wddxPacket version='1.0'><header/><data>" + data + "</data></wddxPacket>";
        return new WddxDeserializer().deserialize(new InputSource(new StringReader(packet)));
    }

    @Test
    void readsEachType() throws Exception {
        Map<String, Object> expected = new HashMap<>();
        expected.put("s", "text");
        expected.put("n", 2.5);
        expected.put("b", true);
        // A null element must still appear as a key with a null value, which HashMap allows.
        expected.put("z", null);
        // The two-element array must come back as a list, and the empty struct inside it as an
        // empty map.
        expected.put("a", Arrays.asList("x", Collections.emptyMap()));
        assertEquals(expected, read("<struct><var name='s'><string>text</string></var><var name='n'><number>2.5</number></var>"
                + "<var name='b'><boolean value='true'/></var><var name='z'><null/></var>"
                + "<var name='a'><array length='2'><string>x</string><struct/></array></var></struct>"));
    }

    @Test
    void refusesWhatItCannotRead() {
        // A struct with no packet envelope around it must be refused.
        assertThrows(Exception.class, () -> new WddxDeserializer().deserialize(new InputSource(new StringReader("<struct/>"))));
        assertThrows(Exception.class, () -> read("<struct><var name='d'><dateTime>2026-1-1</dateTime></var></struct>"));
        assertThrows(Exception.class, () -> read("<struct><var name='n'><number>many</number></var></struct>"));
        // A var with no value inside it must also throw.
        assertThrows(Exception.class, () -> read("<struct><var name='v'></var></struct>"));
    }
}
