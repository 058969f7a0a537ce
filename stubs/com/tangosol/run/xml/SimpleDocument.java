// Stand-in for the outside cache library's com.tangosol.run.xml.SimpleDocument
// (that library cannot be had): the root element of an in-memory XML document.
package com.tangosol.run.xml;

/**
* SimpleDocument is a SimpleElement that is the root of a document.
*/
public class SimpleDocument
        extends SimpleElement
    {
    /**
    * Construct a document with an empty root element.
    *
    * @param sRootName  the name of the root element
    */
    public SimpleDocument(String sRootName)
        {
        super(sRootName);
        }
    }
