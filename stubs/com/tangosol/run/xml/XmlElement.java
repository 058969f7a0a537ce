// Stand-in for the outside cache library's com.tangosol.run.xml.XmlElement
// (that library cannot be had): an XML element with a name, a text value and
// child elements, as read from configuration files.
package com.tangosol.run.xml;

import java.util.List;

/**
* XmlElement is a node of a simple XML tree.
*/
public interface XmlElement
    {
    /**
    * Return the element name.
    *
    * @return the name
    */
    public String getName();

    /**
    * Return the text of the element, or the default if it has none.
    *
    * @param sDefault  the default
    *
    * @return the text or the default
    */
    public String getString(String sDefault);

    /**
    * Return the text parsed as an int, or the default if there is no text or
    * it is not an int.
    *
    * @param nDefault  the default
    *
    * @return the int
    */
    public int getInt(int nDefault);

    /**
    * Return the text parsed as a boolean, false if it is not one.
    *
    * @return the boolean
    */
    public boolean getBoolean();

    /**
    * Return the text parsed as a boolean ("true", "yes", "on", "1" or
    * "false", "no", "off", "0"), or the default if it is not one.
    *
    * @param fDefault  the default
    *
    * @return the boolean
    */
    public boolean getBoolean(boolean fDefault);

    /**
    * Set the text of the element.
    *
    * @param s  the text
    */
    public void setString(String s);

    /**
    * Return the first child element of the name, or else a new empty element
    * of that name that is not added to this element.
    *
    * @param sName  the child name
    *
    * @return the child or an empty detached element; never null
    */
    public XmlElement getSafeElement(String sName);

    /**
    * Return the first child element of the name, adding one if there is none.
    *
    * @param sName  the child name
    *
    * @return the child
    */
    public XmlElement ensureElement(String sName);

    /**
    * Add a new child element of the name.
    *
    * @param sName  the child name
    *
    * @return the new child
    */
    public XmlElement addElement(String sName);

    /**
    * Return the child elements in document order.
    *
    * @return the live List of XmlElement children
    */
    public List getElementList();

    /**
    * Return the element as XML text.
    *
    * @return the XML text
    */
    public String toString();
    }
