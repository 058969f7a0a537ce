// Stand-in for the outside cache library's com.tangosol.util.Base (that library
// cannot be had): static helpers for assertions, exceptions, text, boxing, time
// and console output, inherited by the project's classes.
package com.tangosol.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Timestamp;
import java.util.Random;

/**
* Base offers static helper methods; it has no instance state.
*/
public class Base
    {
    // ----- constants ------------------------------------------------------

    /**
    * Log level for errors.
    */
    public static final int LOG_ERR  = 1;

    /**
    * Log level for warnings.
    */
    public static final int LOG_WARN = 2;

    /**
    * Log level for information.
    */
    public static final int LOG_INFO = 3;


    // ----- assertions and exceptions --------------------------------------

    /**
    * Throw an AssertionError if the condition is false.
    *
    * @param f  the condition that must hold
    */
    public static void azzert(boolean f)
        {
        azzert(f, "Assertion failed");
        }

    /**
    * Throw an AssertionError with the given message if the condition is false.
    *
    * @param f         the condition that must hold
    * @param sMessage  the message of the error
    */
    public static void azzert(boolean f, String sMessage)
        {
        if (!f)
            {
            throw new AssertionError(sMessage);
            }
        }

    /**
    * Return the throwable itself if it is a RuntimeException, otherwise a
    * WrapperException around it.
    *
    * @param e  any throwable, including an Error
    *
    * @return an unchecked exception for the caller to throw
    */
    public static RuntimeException ensureRuntimeException(Throwable e)
        {
        return e instanceof RuntimeException ? (RuntimeException) e : new WrapperException(e);
        }

    /**
    * Wrap the throwable in a WrapperException that carries the message.
    *
    * @param e         any throwable
    * @param sMessage  the message describing the failure
    *
    * @return an unchecked exception for the caller to throw
    */
    public static RuntimeException ensureRuntimeException(Throwable e, String sMessage)
        {
        return new WrapperException(e, sMessage);
        }

    /**
    * Unwrap nested WrapperExceptions down to the original throwable.
    *
    * @param e  an exception, possibly a WrapperException
    *
    * @return the innermost wrapped throwable, or the argument
    */
    public static Throwable getOriginalException(RuntimeException e)
        {
        Throwable eOrig = e;
        while (eOrig instanceof WrapperException)
            {
            eOrig = ((WrapperException) eOrig).getOriginalException();
            }
        return eOrig;
        }

    /**
    * Return the stack trace of the throwable as text.
    *
    * @param e  the throwable
    *
    * @return the printed stack trace
    */
    public static String getStackTrace(Throwable e)
        {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
        }


    // ----- text helpers ---------------------------------------------------

    /**
    * Prefix every line of the text, including the first, with the indent.
    *
    * @param sText    the text
    * @param sIndent  the prefix
    *
    * @return the indented text
    */
    public static String indentString(String sText, String sIndent)
        {
        return indentString(sText, sIndent, true);
        }

    /**
    * Prefix every line of the text with the indent; the first line only if
    * fFirstLine is true. A trailing line break gets no indent after it.
    *
    * @param sText       the text
    * @param sIndent     the prefix
    * @param fFirstLine  whether to indent the first line as well
    *
    * @return the indented text
    */
    public static String indentString(String sText, String sIndent, boolean fFirstLine)
        {
        StringBuffer sb  = new StringBuffer(fFirstLine ? sIndent : "");
        int          cch = sText.length();
        for (int of = 0; of < cch; ++of)
            {
            char ch = sText.charAt(of);
            sb.append(ch);
            if (ch == '\n' && of + 1 < cch)
                {
                sb.append(sIndent);
                }
            }
        return sb.toString();
        }

    /**
    * Describe a class: its name and its class loader.
    *
    * @param clz  the class
    *
    * @return a human-readable description
    */
    public static String toString(Class clz)
        {
        return "Class " + clz.getName() + " (ClassLoader=" + clz.getClassLoader() + ')';
        }

    /**
    * Format epoch milliseconds as date and time ("yyyy-mm-dd hh:mm:ss.fff").
    *
    * @param ldt  the epoch milliseconds
    *
    * @return the formatted date and time
    */
    public static String formatDateTime(long ldt)
        {
        return new Timestamp(ldt).toString();
        }


    // ----- value helpers --------------------------------------------------

    /**
    * Compare two objects, either of which may be null.
    *
    * @param o1  the first object
    * @param o2  the second object
    *
    * @return true if both are null or equal
    */
    public static boolean equals(Object o1, Object o2)
        {
        return o1 == o2 || o1 != null && o1.equals(o2);
        }

    /**
    * Box an int.
    *
    * @param n  the int
    *
    * @return the Integer
    */
    public static Integer makeInteger(int n)
        {
        return Integer.valueOf(n);
        }

    /**
    * Box a long.
    *
    * @param l  the long
    *
    * @return the Long
    */
    public static Long makeLong(long l)
        {
        return Long.valueOf(l);
        }

    /**
    * Return the shared random number generator.
    *
    * @return the shared Random
    */
    public static Random getRandom()
        {
        return s_randomShared;
        }

    /**
    * Return the epoch wall-clock time in milliseconds; the result never goes
    * backwards, even when the system clock is set back.
    *
    * @return the safe time in epoch milliseconds
    */
    public static synchronized long getSafeTimeMillis()
        {
        long ldt = System.currentTimeMillis();
        if (ldt > s_ldtSafeLast)
            {
            s_ldtSafeLast = ldt;
            }
        return s_ldtSafeLast;
        }


    // ----- console output -------------------------------------------------

    /**
    * Print a blank line to stdout.
    */
    public static void out()
        {
        System.out.println();
        }

    /**
    * Print a line to stdout.
    *
    * @param s  the line
    */
    public static void out(String s)
        {
        System.out.println(s);
        }

    /**
    * Print a line to stderr.
    *
    * @param s  the line
    */
    public static void err(String s)
        {
        System.err.println(s);
        }

    /**
    * Print a throwable with its stack trace to stderr.
    *
    * @param e  the throwable
    */
    public static void err(Throwable e)
        {
        e.printStackTrace(System.err);
        }


    // ----- data members ---------------------------------------------------

    /**
    * The shared random number generator.
    */
    private static final Random s_randomShared = new Random();

    /**
    * The latest time returned by getSafeTimeMillis.
    */
    private static long s_ldtSafeLast;
    }
