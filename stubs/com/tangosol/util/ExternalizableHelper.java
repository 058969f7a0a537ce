// Stand-in for the outside cache library's com.tangosol.util.ExternalizableHelper
// (that library cannot be had): static helpers that write and read strings,
// ints and arbitrary objects on DataOutput / DataInput, and turn
// objects into Binary values and back.
//
// Object format (writeObject): one tag byte, then
//   T_NULL         nothing;
//   T_LITE         DataOutput.writeUTF(class name), then the object's own
//                  ExternalizableLite.writeExternal(out);
//   T_SERIALIZABLE DataOutput.writeInt(length), then the bytes of Java
//                  serialization (java.io.ObjectOutputStream).
package com.tangosol.util;

import com.tangosol.io.ExternalizableLite;
import com.tangosol.io.Serializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

/**
* ExternalizableHelper serializes values for caches.
*/
public class ExternalizableHelper
    {
    // ----- Binary conversion ----------------------------------------------

    /**
    * Serialize the object into a Binary.
    *
    * @param o           the object
    * @param serializer  the Serializer to use
    *
    * @return the serialized form
    *
    * @throws WrapperException wrapping the IOException (for example a
    *         NotSerializableException) if the object cannot be written
    */
    public static Binary toBinary(Object o, Serializer serializer)
        {
        ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
        try
            {
            serializer.serialize(new DataOutputStream(outBytes), o);
            }
        catch (IOException e)
            {
            throw new WrapperException(e);
            }
        return new Binary(outBytes.toByteArray());
        }

    /**
    * Deserialize an object from a Binary made by toBinary.
    *
    * @param bin         the serialized form
    * @param serializer  the Serializer to use
    *
    * @return a new object
    *
    * @throws WrapperException wrapping the IOException if the object cannot
    *         be read
    */
    public static Object fromBinary(Binary bin, Serializer serializer)
        {
        try
            {
            return serializer.deserialize(new DataInputStream(new ByteArrayInputStream(bin.toByteArray())));
            }
        catch (IOException e)
            {
            throw new WrapperException(e);
            }
        }


    // ----- strings and ints -----------------------------------------------

    /**
    * Read a String written by writeUTF.
    *
    * @param in  the stream
    *
    * @return the String
    *
    * @throws IOException if the stream fails
    */
    public static String readUTF(DataInput in)
            throws IOException
        {
        return in.readUTF();
        }

    /**
    * Write a non-null String (DataOutput.writeUTF format).
    *
    * @param out  the stream
    * @param s    the String
    *
    * @throws IOException if the stream fails
    */
    public static void writeUTF(DataOutput out, String s)
            throws IOException
        {
        out.writeUTF(s);
        }

    /**
    * Read a String, possibly null, written by writeSafeUTF.
    *
    * @param in  the stream
    *
    * @return the String or null
    *
    * @throws IOException if the stream fails
    */
    public static String readSafeUTF(DataInput in)
            throws IOException
        {
        return in.readBoolean() ? in.readUTF() : null;
        }

    /**
    * Write a String that may be null: a boolean "present" flag, then the
    * String in DataOutput.writeUTF format.
    *
    * @param out  the stream
    * @param s    the String or null
    *
    * @throws IOException if the stream fails
    */
    public static void writeSafeUTF(DataOutput out, String s)
            throws IOException
        {
        out.writeBoolean(s != null);
        if (s != null)
            {
            out.writeUTF(s);
            }
        }

    /**
    * Read an int written by writeInt.
    *
    * @param in  the stream
    *
    * @return the int
    *
    * @throws IOException if the stream fails
    */
    public static int readInt(DataInput in)
            throws IOException
        {
        return in.readInt();
        }

    /**
    * Write an int.
    *
    * @param out  the stream
    * @param n    the int
    *
    * @throws IOException if the stream fails
    */
    public static void writeInt(DataOutput out, int n)
            throws IOException
        {
        out.writeInt(n);
        }


    // ----- objects --------------------------------------------------------

    /**
    * Read an object written by writeObject. Classes are resolved with the
    * thread's context class loader, falling back to this class's loader.
    *
    * @param in  the stream
    *
    * @return a new object, or null
    *
    * @throws IOException if the stream fails or a class cannot be loaded or
    *         instantiated
    */
    public static Object readObject(DataInput in)
            throws IOException
        {
        int nTag = in.readUnsignedByte();
        switch (nTag)
            {
            case T_NULL:
                return null;

            case T_LITE:
                {
                String sClass = in.readUTF();
                ExternalizableLite o;
                try
                    {
                    o = (ExternalizableLite) loadClass(sClass).getConstructor().newInstance();
                    }
                catch (Exception e)
                    {
                    throw new IOException("cannot instantiate " + sClass, e);
                    }
                o.readExternal(in);
                return o;
                }

            case T_SERIALIZABLE:
                {
                byte[] ab = new byte[in.readInt()];
                in.readFully(ab);
                ObjectInputStream inObj = new ObjectInputStream(new ByteArrayInputStream(ab))
                    {
                    protected Class resolveClass(ObjectStreamClass desc)
                            throws ClassNotFoundException
                        {
                        return loadClass(desc.getName());
                        }
                    };
                try
                    {
                    return inObj.readObject();
                    }
                catch (ClassNotFoundException e)
                    {
                    throw new IOException("cannot load class " + e.getMessage(), e);
                    }
                }

            default:
                throw new IOException("unknown object tag " + nTag);
            }
        }

    /**
    * Write an object (format in the file comment): null, an
    * ExternalizableLite object (preferred even if it is also Serializable),
    * or any other object by Java serialization.
    *
    * @param out  the stream
    * @param o    the object or null
    *
    * @throws IOException (such as NotSerializableException) if the object
    *         cannot be written
    */
    public static void writeObject(DataOutput out, Object o)
            throws IOException
        {
        if (o == null)
            {
            out.writeByte(T_NULL);
            }
        else if (o instanceof ExternalizableLite)
            {
            out.writeByte(T_LITE);
            out.writeUTF(o.getClass().getName());
            ((ExternalizableLite) o).writeExternal(out);
            }
        else
            {
            // ObjectOutputStream throws NotSerializableException for an
            // object that is not Serializable
            ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
            ObjectOutputStream    outObj   = new ObjectOutputStream(outBytes);
            outObj.writeObject(o);
            outObj.close();

            byte[] ab = outBytes.toByteArray();
            out.writeByte(T_SERIALIZABLE);
            out.writeInt(ab.length);
            out.write(ab);
            }
        }


    // ----- internal -------------------------------------------------------

    /**
    * Load a class with the thread's context class loader, falling back to
    * the loader of this class.
    *
    * @param sClass  the class name
    *
    * @return the class
    *
    * @throws ClassNotFoundException if neither loader has the class
    */
    private static Class loadClass(String sClass)
            throws ClassNotFoundException
        {
        try
            {
            return Class.forName(sClass, false, Thread.currentThread().getContextClassLoader());
            }
        catch (ClassNotFoundException e)
            {
            // fall back below
            }
        return Class.forName(sClass, false, ExternalizableHelper.class.getClassLoader());
        }


    // ----- constants ------------------------------------------------------

    /**
    * Tag of null.
    */
    private static final int T_NULL = 0;

    /**
    * Tag of an ExternalizableLite object.
    */
    private static final int T_LITE = 1;

    /**
    * Tag of a Java-serialized object.
    */
    private static final int T_SERIALIZABLE = 2;
    }
