// Stand-in for the outside cache library's com.tangosol.run.xml.XmlHelper
// (that library cannot be had): checks XML names and parses XML with the JDK
// parser (javax.xml.parsers) into SimpleDocument / SimpleElement trees.
package com.tangosol.run.xml;

import com.tangosol.util.Base;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
* XmlHelper offers static XML helpers.
*/
public class XmlHelper
    {
    /**
    * Check whether the name is a legal XML element name: a letter, '_' or
    * ':' followed by letters, digits, '.', '-', '_' or ':'.
    *
    * @param sName  the name
    *
    * @return true if the name is legal
    */
    public static boolean isNameValid(String sName)
        {
        if (sName.length() == 0)
            {
            return false;
            }
        for (int of = 0, cch = sName.length(); of < cch; ++of)
            {
            char ch = sName.charAt(of);
            if (!(Character.isLetter(ch) || ch == '_' || ch == ':'
                    || of > 0 && (Character.isDigit(ch) || ch == '.' || ch == '-')))
                {
                return false;
                }
            }
        return true;
        }

    /**
    * Parse an XML document (with the JDK's default parser settings). Comments
    * are dropped and element text is trimmed.
    *
    * @param in  the stream of the document; it is not closed
    *
    * @return a SimpleDocument of the root element
    *
    * @throws RuntimeException if the document cannot be read or parsed
    */
    public static XmlElement loadXml(InputStream in)
        {
        try
            {
            Element    elRoot = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(in).getDocumentElement();
            XmlElement xml    = new SimpleDocument(elRoot.getNodeName());
            copy(elRoot, xml);
            return xml;
            }
        catch (Exception e)
            {
            throw Base.ensureRuntimeException(e, "cannot load XML");
            }
        }

    /**
    * Copy the text and the child elements of a DOM element.
    *
    * @param el   the DOM element
    * @param xml  the element to fill
    */
    private static void copy(Element el, XmlElement xml)
        {
        StringBuffer sb = new StringBuffer();
        for (Node node = el.getFirstChild(); node != null; node = node.getNextSibling())
            {
            if (node instanceof Element)
                {
                copy((Element) node, xml.addElement(node.getNodeName()));
                }
            else if (node instanceof Text)
                {
                sb.append(node.getNodeValue());
                }
            }
        String sText = sb.toString().trim();
        if (sText.length() > 0)
            {
            xml.setString(sText);
            }
        }
    }
