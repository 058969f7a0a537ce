// Stand-in for the outside cache library's com.tangosol.run.xml.SimpleElement
// (that library cannot be had): an in-memory XmlElement.
package com.tangosol.run.xml;

import com.tangosol.util.Base;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
* SimpleElement holds a name, an optional text value and child elements.
*/
public class SimpleElement
        implements XmlElement
    {
    // ----- constructors ---------------------------------------------------

    /**
    * Construct an element without text or children.
    *
    * @param sName  the element name
    */
    public SimpleElement(String sName)
        {
        m_sName = sName;
        }


    // ----- XmlElement interface -------------------------------------------

    /**
    * {@inheritDoc}
    */
    public String getName()
        {
        return m_sName;
        }

    /**
    * {@inheritDoc}
    */
    public String getString(String sDefault)
        {
        String s = m_sValue;
        return s == null || s.length() == 0 ? sDefault : s;
        }

    /**
    * {@inheritDoc}
    */
    public int getInt(int nDefault)
        {
        try
            {
            return Integer.parseInt(getString("").trim());
            }
        catch (NumberFormatException e)
            {
            return nDefault;
            }
        }

    /**
    * {@inheritDoc}
    */
    public boolean getBoolean()
        {
        return getBoolean(false);
        }

    /**
    * {@inheritDoc}
    */
    public boolean getBoolean(boolean fDefault)
        {
        String s = getString("").trim().toLowerCase();
        return s.equals("true") || s.equals("yes") || s.equals("on") || s.equals("1") ? true
             : s.equals("false") || s.equals("no") || s.equals("off") || s.equals("0") ? false
             : fDefault;
        }

    /**
    * {@inheritDoc}
    */
    public void setString(String s)
        {
        m_sValue = s;
        }

    /**
    * {@inheritDoc}
    */
    public XmlElement getSafeElement(String sName)
        {
        XmlElement xml = getElement(sName);
        return xml == null ? new SimpleElement(sName) : xml;
        }

    /**
    * {@inheritDoc}
    */
    public XmlElement ensureElement(String sName)
        {
        XmlElement xml = getElement(sName);
        return xml == null ? addElement(sName) : xml;
        }

    /**
    * {@inheritDoc}
    */
    public XmlElement addElement(String sName)
        {
        XmlElement xml = new SimpleElement(sName);
        m_listChild.add(xml);
        return xml;
        }

    /**
    * {@inheritDoc}
    */
    public List getElementList()
        {
        return m_listChild;
        }

    /**
    * Return the element as indented XML text.
    *
    * @return the XML text
    */
    public String toString()
        {
        String       sName = m_sName;
        String       sText = m_sValue == null ? "" : escape(m_sValue);
        List         list  = m_listChild;
        StringBuffer sb    = new StringBuffer("<").append(sName);
        if (sText.length() == 0 && list.isEmpty())
            {
            return sb.append("/>").toString();
            }
        sb.append('>').append(sText);
        for (Iterator iter = list.iterator(); iter.hasNext(); )
            {
            sb.append('\n').append(Base.indentString(iter.next().toString(), "  "));
            }
        return sb.append(list.isEmpty() ? "" : "\n").append("</").append(sName).append('>').toString();
        }


    // ----- internal -------------------------------------------------------

    /**
    * Return the first child element of the name.
    *
    * @param sName  the child name
    *
    * @return the child, or null
    */
    private XmlElement getElement(String sName)
        {
        for (Iterator iter = m_listChild.iterator(); iter.hasNext(); )
            {
            XmlElement xml = (XmlElement) iter.next();
            if (xml.getName().equals(sName))
                {
                return xml;
                }
            }
        return null;
        }

    /**
    * Escape the XML markup characters of a text.
    *
    * @param s  the text
    *
    * @return the escaped text
    */
    private static String escape(String s)
        {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        }


    // ----- data members ---------------------------------------------------

    /**
    * The element name.
    */
    private final String m_sName;

    /**
    * The text, or null.
    */
    private String m_sValue;

    /**
    * The child elements.
    */
    private final List m_listChild = new ArrayList();
    }
