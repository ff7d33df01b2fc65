package com.ixnenor.panasonic.hdvcassistant.xml;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Una clase de utilerías estáticas para leer el texto de etiquetas dentro de un
 * elemento XML.
 */
public final class XmlUtil {

    // Clase de utilerías estáticas; no se instancia
    private XmlUtil() {

    }

    /**
     * Método estático donde se parsea un elemento en el XML y se regresa el texto interno.
     *
     * @param dataElement un elemento Element de XML.
     * @param tagName     el nombre de la etiqueta XML en forma de String.
     * @return the text of the first matching element if it exists and holds text,
     * an empty String otherwise.
     */
    public static String parseElement(Element dataElement, String tagName) {
        // An empty string is returned both for a missing tag and for an element with no text.
        // Callers cannot tell the two apart.
        String result = "";
        // Searches all descendants in document order, not only direct children. A nested element
        // with the same name can therefore be matched.
        NodeList nodeList = dataElement.getElementsByTagName(tagName);
        /* Checamos que exista al menos un nodo con el tagName */
        if (nodeList != null && nodeList.getLength() > 0) {
            // Only the first match is used; later elements with the same name are ignored.
            Element element = (Element) nodeList.item(0);
            if (element != null) {
                // Reads only the first child. Text split by a comment or entity returns just its
                // first piece. An empty element gives null here and falls through to "".
                Node textChildNode = element.getChildNodes().item(0);
                // Comments are CharacterData too, so a leading comment's text would be returned.
                if (textChildNode instanceof CharacterData) {
                    result = ((CharacterData) textChildNode).getData();
                }
            }
        }
        return result;
    }

    /**
     * Método para parsear integers desde elementos en un XML, esto para reducir la cantidad de código
     * y hacerlo más legible.
     *
     * @param dataElement un elemento Element en un archivo XML.
     * @param tagName     el nombre en forma de String de un elemento en el archivo XML.
     * @return if the requested element exists and has integer as value return the integer
     * or -1 otherwise.
     */
    public static int parseElementInteger(Element dataElement, String tagName) {
        // -1 also results from missing, empty or non-numeric text, so a real value of -1 is
        // indistinguishable.
        int result = -1;
        String value = parseElement(dataElement, tagName);
        try {
            if (value != null && !value.isEmpty()) {
                // Surrounding whitespace, such as " 5", or values beyond int range throw
                // NumberFormatException and yield -1.
                result = Integer.parseInt(value);
            }
        } catch (NumberFormatException ex) {
            // Valor no numérico: se regresa -1
        }
        return result;
    }

    /**
     * Método para parsear long's desde elementos en un XML, esto para reducir la cantidad de código
     * en la llamada y hacerlo más legible.
     *
     * @param dataElement un elemento Element en un archivo XML.
     * @param tagName     el nombre en forma de String de un elemento en el archivo XML.
     * @return if the requested element exists and has long as value return the long
     * or -1 otherwise.
     */
    public static long parseElementLong(Element dataElement, String tagName) {
        // Same -1 sentinel rule as parseElementInteger, but with long range, so digits beyond the
        // int range still parse.
        long result = -1;
        String value = parseElement(dataElement, tagName);
        try {
            if (value != null && !value.isEmpty()) {
                result = Long.parseLong(value);
            }
        } catch (NumberFormatException ex) {
            // Valor no numérico: se regresa -1
        }
        return result;
    }
}
