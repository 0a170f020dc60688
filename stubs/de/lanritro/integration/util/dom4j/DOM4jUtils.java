/* Stand-in for the integration server and its SDK, which can't be had here: only what the adapters and the runner call. */
package de.lanritro.integration.util.dom4j;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public final class DOM4jUtils {
    private DOM4jUtils() {
    }

    public static Document createDocumentWithRootElement(String name) {
        Document document = DocumentHelper.createDocument();
        document.addElement(name);
        return document;
    }

    /** @return the child elements as a new list, which stays whole while they are detached */
    public static List<Element> elements(Element element) {
        return new ArrayList<>(element.elements());
    }

    /** @return the attributes as a new list, which stays whole while they are detached */
    public static List<Attribute> attributes(Element element) {
        return new ArrayList<>(element.attributes());
    }

    /** Adds the attribute, or nothing where the value is null. */
    public static void addTextAtttribute(Element element, String name, String value) {
        if (value != null) {
            element.addAttribute(name, value);
        }
    }

    public static void addException(Element element, Exception exception) {
        element.addText(exception.toString());
    }
}
