// Stand-in for the outside cache library's com.tangosol.run.xml.XmlConfigurable
// (that library cannot be had): an object configured by an XmlElement.
package com.tangosol.run.xml;

/**
* XmlConfigurable objects take their configuration as XML.
*/
public interface XmlConfigurable
    {
    /**
    * Return the configuration.
    *
    * @return the configuration, or null
    */
    public XmlElement getConfig();

    /**
    * Set the configuration.
    *
    * @param xml  the configuration
    */
    public void setConfig(XmlElement xml);
    }
