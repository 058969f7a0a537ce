// Stand-in for the outside cache library's com.tangosol.util.ClassHelper (that
// library cannot be had): class and package name helpers.
package com.tangosol.util;

/**
* ClassHelper splits and joins class and package names.
*/
public class ClassHelper
    {
    /**
    * Return the class name without its package.
    *
    * @param clz  the class
    *
    * @return the name after the last '.', e.g. "Outer$Inner"
    */
    public static String getSimpleName(Class clz)
        {
        String sName = clz.getName();
        return sName.substring(sName.lastIndexOf('.') + 1);
        }

    /**
    * Return the package name of the class, without a trailing '.'.
    *
    * @param clz  the class
    *
    * @return the package name
    */
    public static String getPackageName(Class clz)
        {
        String sName = clz.getName();
        return sName.substring(0, sName.lastIndexOf('.'));
        }

    /**
    * Join a base package and a relative package; the leading and trailing
    * dots of the relative package are ignored.
    *
    * @param sBase   the base package, e.g. "com.tangosol.coherence.servlet"
    * @param sDelta  the relative package, e.g. ".api25."
    *
    * @return the joined package, e.g. "com.tangosol.coherence.servlet.api25"
    */
    public static String getCompositePackage(String sBase, String sDelta)
        {
        return sBase + '.' + trimDots(sDelta);
        }

    /**
    * Join a package and a simple class name.
    *
    * @param sPackage  the package, without a trailing '.'
    * @param sName     the simple class name
    *
    * @return the fully qualified class name
    */
    public static String getQualifiedName(String sPackage, String sName)
        {
        return sPackage + '.' + sName;
        }

    /**
    * Remove leading and trailing dots.
    *
    * @param s  a package name or fragment
    *
    * @return the name without surrounding dots
    */
    private static String trimDots(String s)
        {
        int ofStart = 0;
        int ofEnd   = s.length();
        while (ofStart < ofEnd && s.charAt(ofStart) == '.')
            {
            ++ofStart;
            }
        while (ofEnd > ofStart && s.charAt(ofEnd - 1) == '.')
            {
            --ofEnd;
            }
        return s.substring(ofStart, ofEnd);
        }
    }
