package com.tangosol.coherence.servlet;

import com.tangosol.engarde.ApplicationEntry;
import com.tangosol.engarde.ApplicationReader;
import com.tangosol.engarde.ApplicationWriter;
import com.tangosol.util.Base;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
* The WebPluginInstaller holds the tools that install Coherence into the
* library of a web container.
*/
public abstract class WebPluginInstaller
    {
    // ----- inner class: ApplyPatch ----------------------------------------

    /**
    * ApplyPatch is the base of a console program that patches the library
    * (jar file) of a web container: it rewrites the library entry by entry,
    * keeping the original library as a backup beside it.
    */
    public abstract static class ApplyPatch
            extends Base
        {
        // ----- constants --------------------------------------------------

        /**
        * The suffix that turns the library file name into the name of its
        * backup.
        */
        public static final String SUFFIX_BACKUP = ".bak";


        // ----- ApplyPatch methods -----------------------------------------

        /**
        * Initialize the ApplyPatch: find the container library under the
        * installation directory and pass it to {@link #setLibrary}.
        *
        * @param dir  the container installation directory
        *
        * @exception IllegalArgumentException if the library could not be found
        */
        public abstract void init(File dir);

        /**
        * Return the name of the web container that this class instruments.
        *
        * @return the name of the web container
        */
        public abstract String getContainerName();

        /**
        * Return the file name of the web container library that this class
        * instruments.
        *
        * @return the name of the library file
        */
        public abstract String getLibraryName();

        /**
        * Patch the library: rename the original to the backup name (unless a
        * backup of an earlier run is there, which is the original then), and
        * write the library anew from the backup, passing every entry to
        * {@link #processEntry}. On failure, the original is put back.
        */
        public void install()
            {
            File fileLib    = m_fileLib;
            File fileBackup = new File(fileLib.getPath() + SUFFIX_BACKUP);

            out("Patching the " + getContainerName() + " library " + fileLib.getAbsolutePath());
            if (fileBackup.exists())
                {
                out("(from the original, kept since an earlier run as " + fileBackup.getName() + ")");
                }
            else if (!fileLib.renameTo(fileBackup))
                {
                err("Unable to rename " + fileLib + " to " + fileBackup);
                return;
                }

            try
                {
                ApplicationReader reader = new ApplicationReader(fileBackup);
                try
                    {
                    ApplicationWriter writer = new ApplicationWriter(fileLib);
                    try
                        {
                        for (Enumeration enmr = reader.entries(); enmr.hasMoreElements(); )
                            {
                            processEntry((ApplicationEntry) enmr.nextElement(), reader, writer);
                            }
                        }
                    finally
                        {
                        writer.close();
                        }
                    }
                finally
                    {
                    reader.close();
                    }
                }
            catch (Exception e)
                {
                err("Failed to patch " + fileLib + ":");
                err(e);
                fileLib.delete();
                if (fileBackup.renameTo(fileLib))
                    {
                    err("(The original library is restored.)");
                    }
                return;
                }

            out("Done: " + fileLib.getName() + " is patched; the original is kept as "
                    + fileBackup.getName());
            }

        /**
        * Process an entry of the library: the default copies it unchanged.
        *
        * @param entry   the entry being processed
        * @param reader  the Reader from which to read the original library
        * @param writer  the Writer to which to write the patched library
        *
        * @exception IOException  on an I/O error
        */
        protected void processEntry(ApplicationEntry entry, ApplicationReader reader,
                                        ApplicationWriter writer)
                throws IOException
            {
            copyEntry(entry, reader, writer);
            }

        /**
        * Copy an entry unchanged.
        *
        * @param entry   the entry to copy
        * @param reader  the Reader from which to read the entry
        * @param writer  the Writer to which to write the entry
        *
        * @exception IOException  on an I/O error
        */
        protected void copyEntry(ApplicationEntry entry, ApplicationReader reader,
                                     ApplicationWriter writer)
                throws IOException
            {
            InputStream in = reader.getInputStream(entry);
            try
                {
                writer.writeEntry(entry, in);
                }
            finally
                {
                in.close();
                }
            }

        /**
        * Write a class file entry rewritten so that a subclass in its package
        * can extend it and override its methods: the class becomes public and
        * not final, no method is final, and a no-argument constructor that
        * calls the superclass's no-argument constructor is added (or, if the
        * class has a private one, it becomes protected).
        *
        * @param entry   the class file entry
        * @param reader  the Reader from which to read the class file
        * @param writer  the Writer to which to write the rewritten class file
        *
        * @exception IOException  on an I/O error
        */
        protected void extendEntry(ApplicationEntry entry, ApplicationReader reader,
                                       ApplicationWriter writer)
                throws IOException
            {
            ClassWriter cw = new ClassWriter(0);
            readClass(entry, reader).accept(new ClassExtender(cw), 0);

            writer.writeEntry(entry, new ByteArrayInputStream(cw.toByteArray()));
            out("Extended " + entry.getName());
            }

        /**
        * Add a delegate class of a class file entry: "Coherence" + the simple
        * class name + "Delegate", in the same package. It is a public subclass
        * with a public constructor that takes an instance of the class, and it
        * forwards every public instance method that the class declares to that
        * instance. The class must have been extended by {@link #extendEntry}.
        *
        * @param entry   the class file entry
        * @param reader  the Reader from which to read the class file
        * @param writer  the Writer to which to write the delegate class file
        *
        * @exception IOException  on an I/O error
        */
        protected void createDelegateEntry(ApplicationEntry entry, ApplicationReader reader,
                                               ApplicationWriter writer)
                throws IOException
            {
            DelegateWriter cv = new DelegateWriter();
            readClass(entry, reader).accept(cv, ClassReader.SKIP_CODE);

            ApplicationEntry entryDelegate = new ApplicationEntry(cv.getDelegateName() + ".class");
            writer.writeEntry(entryDelegate, new ByteArrayInputStream(cv.toByteArray()));
            out("Added " + entryDelegate.getName());
            }


        // ----- accessors --------------------------------------------------

        /**
        * Set the library file to patch.
        *
        * @param fileLib  the library file
        */
        protected void setLibrary(File fileLib)
            {
            m_fileLib = fileLib;
            }


        // ----- internals --------------------------------------------------

        /**
        * Read a class file entry.
        *
        * @param entry   the class file entry
        * @param reader  the Reader from which to read it
        *
        * @return a ClassReader over the class file
        *
        * @exception IOException  on an I/O error
        */
        private static ClassReader readClass(ApplicationEntry entry, ApplicationReader reader)
                throws IOException
            {
            InputStream in = reader.getInputStream(entry);
            try
                {
                return new ClassReader(in);
                }
            finally
                {
                in.close();
                }
            }


        // ----- data members -----------------------------------------------

        /**
        * The library file to patch.
        */
        private File m_fileLib;
        }


    // ----- inner class: ClassExtender -------------------------------------

    /**
    * ClassExtender passes a class on to a ClassVisitor with the changes that
    * {@link ApplyPatch#extendEntry} describes.
    */
    private static class ClassExtender
            extends ClassVisitor
        {
        /**
        * Construct a ClassExtender.
        *
        * @param cv  the visitor to pass the changed class on to
        */
        public ClassExtender(ClassVisitor cv)
            {
            super(Opcodes.ASM9, cv);
            }

        /**
        * Make the class public and not final, and remember its superclass.
        *
        * @param nVersion     the class file version
        * @param nAccess      the access flags of the class
        * @param sName        the internal name of the class
        * @param sSignature   the generic signature of the class, or null
        * @param sSuper       the internal name of the superclass
        * @param asInterface  the internal names of the interfaces, or null
        */
        public void visit(int nVersion, int nAccess, String sName, String sSignature,
                          String sSuper, String[] asInterface)
            {
            m_sSuper = sSuper;
            super.visit(nVersion, nAccess & ~Opcodes.ACC_FINAL | Opcodes.ACC_PUBLIC,
                    sName, sSignature, sSuper, asInterface);
            }

        /**
        * Make the method not final; make a private no-argument constructor
        * protected.
        *
        * @param nAccess      the access flags of the method
        * @param sName        the name of the method
        * @param sDesc        the descriptor of the method
        * @param sSignature   the generic signature of the method, or null
        * @param asException  the internal names of the exceptions, or null
        *
        * @return the visitor of the method's code
        */
        public MethodVisitor visitMethod(int nAccess, String sName, String sDesc,
                                         String sSignature, String[] asException)
            {
            nAccess &= ~Opcodes.ACC_FINAL;
            if (sName.equals("<init>") && sDesc.equals("()V"))
                {
                m_fDefaultCtor = true;
                if ((nAccess & Opcodes.ACC_PRIVATE) != 0)
                    {
                    nAccess = nAccess & ~Opcodes.ACC_PRIVATE | Opcodes.ACC_PROTECTED;
                    }
                }
            return super.visitMethod(nAccess, sName, sDesc, sSignature, asException);
            }

        /**
        * Add a protected no-argument constructor if the class has none.
        */
        public void visitEnd()
            {
            if (!m_fDefaultCtor)
                {
                MethodVisitor mv = super.visitMethod(Opcodes.ACC_PROTECTED, "<init>", "()V", null, null);
                mv.visitCode();
                mv.visitVarInsn(Opcodes.ALOAD, 0);
                mv.visitMethodInsn(Opcodes.INVOKESPECIAL, m_sSuper, "<init>", "()V", false);
                mv.visitInsn(Opcodes.RETURN);
                mv.visitMaxs(1, 1);
                mv.visitEnd();
                }
            super.visitEnd();
            }


        // ----- data members -----------------------------------------------

        /**
        * The internal name of the superclass.
        */
        private String m_sSuper;

        /**
        * True once a no-argument constructor has been seen.
        */
        private boolean m_fDefaultCtor;
        }


    // ----- inner class: DelegateWriter ------------------------------------

    /**
    * DelegateWriter writes the delegate class of the class it visits, as
    * {@link ApplyPatch#createDelegateEntry} describes.
    */
    private static class DelegateWriter
            extends ClassVisitor
        {
        /**
        * Construct a DelegateWriter.
        */
        public DelegateWriter()
            {
            super(Opcodes.ASM9);
            }

        /**
        * Start the delegate class: its field and its constructor.
        *
        * @param nVersion     the class file version
        * @param nAccess      the access flags of the class
        * @param sName        the internal name of the class
        * @param sSignature   the generic signature of the class, or null
        * @param sSuper       the internal name of the superclass
        * @param asInterface  the internal names of the interfaces, or null
        */
        public void visit(int nVersion, int nAccess, String sName, String sSignature,
                          String sSuper, String[] asInterface)
            {
            int    of        = sName.lastIndexOf('/') + 1;
            String sDelegate = sName.substring(0, of) + "Coherence" + sName.substring(of) + "Delegate";
            String sDesc     = Type.getObjectType(sName).getDescriptor();
            ClassWriter cw   = m_cw;

            m_sClass    = sName;
            m_sDelegate = sDelegate;

            cw.visit(nVersion, Opcodes.ACC_PUBLIC | Opcodes.ACC_SUPER, sDelegate, null, sName, null);
            cw.visitField(Opcodes.ACC_PRIVATE | Opcodes.ACC_FINAL, FIELD, sDesc, null, null).visitEnd();

            MethodVisitor mv = cw.visitMethod(Opcodes.ACC_PUBLIC, "<init>", "(" + sDesc + ")V", null, null);
            mv.visitCode();
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitMethodInsn(Opcodes.INVOKESPECIAL, sName, "<init>", "()V", false);
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitVarInsn(Opcodes.ALOAD, 1);
            mv.visitFieldInsn(Opcodes.PUTFIELD, sDelegate, FIELD, sDesc);
            mv.visitInsn(Opcodes.RETURN);
            mv.visitMaxs(0, 0);
            mv.visitEnd();
            }

        /**
        * Add a forwarding method for a public instance method.
        *
        * @param nAccess      the access flags of the method
        * @param sName        the name of the method
        * @param sDesc        the descriptor of the method
        * @param sSignature   the generic signature of the method, or null
        * @param asException  the internal names of the exceptions, or null
        *
        * @return null, as the method's code is not visited
        */
        public MethodVisitor visitMethod(int nAccess, String sName, String sDesc,
                                         String sSignature, String[] asException)
            {
            if ((nAccess & (Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC | Opcodes.ACC_SYNTHETIC))
                    == Opcodes.ACC_PUBLIC && !sName.equals("<init>"))
                {
                MethodVisitor mv = m_cw.visitMethod(Opcodes.ACC_PUBLIC, sName, sDesc, sSignature, asException);
                mv.visitCode();
                mv.visitVarInsn(Opcodes.ALOAD, 0);
                mv.visitFieldInsn(Opcodes.GETFIELD, m_sDelegate, FIELD,
                        Type.getObjectType(m_sClass).getDescriptor());

                Type[] aType = Type.getArgumentTypes(sDesc);
                for (int i = 0, iSlot = 1; i < aType.length; iSlot += aType[i++].getSize())
                    {
                    mv.visitVarInsn(aType[i].getOpcode(Opcodes.ILOAD), iSlot);
                    }
                mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, m_sClass, sName, sDesc, false);
                mv.visitInsn(Type.getReturnType(sDesc).getOpcode(Opcodes.IRETURN));
                mv.visitMaxs(0, 0);
                mv.visitEnd();
                }
            return null;
            }

        /**
        * Finish the delegate class.
        */
        public void visitEnd()
            {
            m_cw.visitEnd();
            }

        /**
        * Return the internal name of the delegate class.
        *
        * @return the internal name, such as "a/b/CoherenceXDelegate"
        */
        public String getDelegateName()
            {
            return m_sDelegate;
            }

        /**
        * Return the delegate class file.
        *
        * @return the class file bytes
        */
        public byte[] toByteArray()
            {
            return m_cw.toByteArray();
            }


        // ----- data members -----------------------------------------------

        /**
        * The name of the delegate's field that holds the instance it forwards
        * to.
        */
        private static final String FIELD = "m_ctxDelegate";

        /**
        * The writer of the delegate class; it computes the stack and locals
        * sizes.
        */
        private ClassWriter m_cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);

        /**
        * The internal name of the visited class.
        */
        private String m_sClass;

        /**
        * The internal name of the delegate class.
        */
        private String m_sDelegate;
        }
    }
