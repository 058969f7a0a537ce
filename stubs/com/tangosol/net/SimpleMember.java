// Stand-in for the member objects of the outside cache library (that library
// cannot be had): the Member implementation of the single-member cluster.
package com.tangosol.net;

/**
* SimpleMember is a Member identified by its id.
*/
class SimpleMember
        implements Member
    {
    // ----- constructors ---------------------------------------------------

    /**
    * Construct a member.
    *
    * @param nId       the member id
    * @param sProcess  the name of the member's process
    */
    SimpleMember(int nId, String sProcess)
        {
        m_nId      = nId;
        m_sProcess = sProcess;
        }


    // ----- Member interface -----------------------------------------------

    /**
    * {@inheritDoc}
    */
    public int getId()
        {
        return m_nId;
        }


    // ----- Object methods -------------------------------------------------

    /**
    * Compare by id.
    *
    * @param o  the other object
    *
    * @return true if o is a Member with the same id
    */
    public boolean equals(Object o)
        {
        return o instanceof Member && ((Member) o).getId() == m_nId;
        }

    /**
    * Return the id as the hash code.
    *
    * @return the hash code
    */
    public int hashCode()
        {
        return m_nId;
        }

    /**
    * Describe the member.
    *
    * @return the id and process
    */
    public String toString()
        {
        return "Member(Id=" + m_nId + ", Process=" + m_sProcess + ')';
        }


    // ----- data members ---------------------------------------------------

    /**
    * The member id.
    */
    private final int m_nId;

    /**
    * The name of the member's process (pid@host).
    */
    private final String m_sProcess;
    }
