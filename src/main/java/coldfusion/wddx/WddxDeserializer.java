/*
 * Parses XML into a DOM with DOCTYPE declarations refused, and checks that the root is wddxPacket
 * with exactly one data element. It then turns the single value inside data into Java objects by
 * recursing through read. Structs become HashMaps keyed by var name, arrays become Lists and
 * numbers become Doubles. A wrong layout or an unknown element raises IOException.
 */
package coldfusion.wddx;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Reads a WDDX packet (wddxPacket/data) into Map, List, String, Double, Boolean and null.
 */
public class WddxDeserializer {

    public Object deserialize(InputSource source) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // With this feature set, any packet carrying a DOCTYPE fails to parse, so no DTD or entity
        // declarations are processed.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Element packet = factory.newDocumentBuilder().parse(source).getDocumentElement();
        List<Element> data = children(packet);
        // Only data elements are counted, so a header sibling is skipped, and two data elements
        // fail the size check.
        data.removeIf(e -> !e.getTagName().equals("data"));
        if (!packet.getTagName().equals("wddxPacket") || data.size() != 1) {
            throw new IOException("Not a WDDX packet");
        }
        return read(single(data.get(0)));
    }

    private Object read(Element value) throws IOException {
        switch (value.getTagName()) {
            case "struct":
                Map<String, Object> struct = new HashMap<>();
                for (Element var : children(value)) {
                    if (!var.getTagName().equals("var")) {
                        throw new IOException("Unexpected " + var.getTagName() + " in struct");
                    }
                    // Each var must hold exactly one value, and when a name repeats, the later
                    // value replaces the earlier one.
                    struct.put(var.getAttribute("name"), read(single(var)));
                }
                return struct;
            case "array":
                List<Object> array = new ArrayList<>();
                // Array items are values themselves, with no var wrapper around them.
                for (Element item : children(value)) {
                    array.add(read(item));
                }
                return array;
            case "string":
                return value.getTextContent();
            case "number":
                // Whitespace around the digits is trimmed, so " 42 " gives 42.0. Text that is not
                // a number throws NumberFormatException rather than IOException.
                return Double.valueOf(value.getTextContent().trim());
            case "boolean":
                // Only "true", in any letter case, gives true; "yes" or a missing attribute gives
                // false.
                return Boolean.valueOf(value.getAttribute("value"));
            case "null":
                return null;
            default:
                throw new IOException("Unknown WDDX element " + value.getTagName());
        }
    }

    private static Element single(Element parent) throws IOException {
        List<Element> children = children(parent);
        if (children.size() != 1) {
            throw new IOException(parent.getTagName() + " must hold one value");
        }
        return children.get(0);
    }

    private static List<Element> children(Element parent) {
        List<Element> children = new ArrayList<>();
        // Collects element children in document order and passes over text, whitespace and comment
        // nodes.
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                children.add((Element) node);
            }
        }
        return children;
    }
}
