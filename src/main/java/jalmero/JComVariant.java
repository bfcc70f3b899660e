/*
 * Wraps a variant value held on the native side. Each constructor stores the value with a native
 * setter and then tags it with setType; the is methods, getObject and toString all branch on
 * getType. Type codes are small integers, and either bit 0x2000 or 0x1000 marks an array whose
 * element code is the remaining bits. The native memory is freed by freeMemory, through release or
 * finalize.
 */
package jalmero;

import java.math.BigDecimal;
import java.util.Date;

public class JComVariant 
{
  static 
  {
      // The library must be loaded before initialize, or any other native method here, can be
      // called.
      System.loadLibrary("JalmeRoLib18");  
      initialize();
  }
  



    /* 
     * Base types
     */

    public static final int VARIANT_EMPTY = 0x00;
    public static final int VARIANT_NULL = 0x01;
    public static final int VARIANT_SHORT = 0x02;
    /**
     * VARIANT_INT4, VARIANT_INT, VARIANT_UINT4 and VARIANT_UINT are all read as a Java int by
     * isInt and getObject.
     */
    public static final int VARIANT_INT4 = /* VARIANT_I4 */0x03;
    public static final int VARIANT_FLOAT = 0x04;
    public static final int VARIANT_DOUBLE = 0x05;
    public static final int VARIANT_CY = 0x06;
    public static final int VARIANT_DATE = 0x07;
    public static final int VARIANT_STRING = 0x08;

    /**
     * isJComObject, getObject and toString also accept code 13 wherever this code is accepted.
     */
    public static final int VARIANT_JCOMOBJ = /* VARIANT_DISPATCH */0x09;

    public static final int VARIANT_ERROR = 0x0a;

    public static final int VARIANT_BOOLEAN = 0x0b;
    public static final int VARIANT_VARIANT = 0x0c;
    public static final int VARIANT_DECIMAL = 0x0e;
    public static final int VARIANT_CHAR = 0x10;
    /**
     * VARIANT_CHAR and VARIANT_BYTE are both read as a Java byte.
     */
    public static final int VARIANT_BYTE = /* VARIANT_UI1 */ 0x11;
    public static final int VARIANT_UINT4 = 0x13;
    public static final int VARIANT_INT = 0x16;
    public static final int VARIANT_UINT = 0x17;

    public static  final int VARIANT_USHORT = 0x12;

    /**
     * getObject has no case for this code, so it returns null and toString gives
     * "<Unsupported-variant>".
     */
    public static final int VARIANT_FILETIME = 0x40;

    /*
     * Special types for record operation
     */
    public static final int VARIANT_RECORD = 0x24;


    /**
     * An empty variant: getObject returns null and toString returns "null".
     */
    public JComVariant() 
    { 
       setType(VARIANT_EMPTY); 
    }

    public JComVariant( byte b )
    {
       setByte(b);
       setType(VARIANT_BYTE); 
    }
    
    public JComVariant( int i )
    {
       // Tagged VARIANT_INT (0x16), not VARIANT_INT4; both pass isInt.
       setInt(i);
       setType(VARIANT_INT); 
    }
    
    public JComVariant( float f )
    {
       setFloat(f);
       setType(VARIANT_FLOAT); 
    }
    
    public JComVariant( double d )
    {
       setDouble(d);
       setType(VARIANT_DOUBLE); 
    }
    
    public JComVariant( String s )
    {
       setString(s);
       setType(VARIANT_STRING); 
    }
    
    public JComVariant( Date d )
    {
       setDate(d);
       setType(VARIANT_DATE); 
    }

    public JComVariant( boolean b )
    {
       setBoolean(b);
       setType(VARIANT_BOOLEAN); 
    }

    public JComVariant( BigDecimal b )
    {
       setDecimal(b);
       setType(VARIANT_DECIMAL); 
    }

    public JComVariant( JComRecord r ) throws JComException
    {
       // A failing setRecord throws before any tag is set.
       setRecord(r);
       setType(VARIANT_RECORD); 
    }

    public JComVariant( JComObject o )
    {
       setJcomObject(o);
       setType(VARIANT_JCOMOBJ); 
    }

    public JComVariant( JComEnumeration o )
    {
       // setEnumeratedValue stores the enumeration's int and also sets the tag, to VARIANT_INT4.
       setEnumeratedValue(o);
    } 

    public boolean isByte()
    {
        int t  = getType();
        return ( ( t == VARIANT_CHAR ) || ( t == VARIANT_BYTE) );
    }

    public boolean isShort()
    {
        int t  = getType();
        // Signed and unsigned short codes both count.
        return ( ( t == VARIANT_SHORT ) || ( t == VARIANT_USHORT) );
    }
    
    public boolean isBoolean()
    {
        int t  = getType();
        return ( t == VARIANT_BOOLEAN );
    }

    public boolean isInt()
    {
        int t  = getType();
        return ( ( t == VARIANT_UINT4 ) 
          || (t == VARIANT_INT4)
          || (t == VARIANT_INT)
          || (t == VARIANT_UINT) 
        );
    }

    public boolean isFloat()
    {
        int t  = getType();
        return ( t == VARIANT_FLOAT );
    }

    public boolean isDouble()
    {
        int t  = getType();
        return ( t == VARIANT_DOUBLE );
    }

    public boolean isString()
    {
        int t  = getType();
        return ( t == VARIANT_STRING );
    }

    public boolean isDate()
    {
        int t  = getType();
        return ( t == VARIANT_DATE );
    }

    public boolean isCurrency()
    {
        int t  = getType();
        return ( t == VARIANT_CY );
    }

    public boolean isDecimal()
    {
        int t  = getType();
        return ( t == VARIANT_DECIMAL );
    }

    public boolean isJComObject()
    {        
        int t  = getType();
        // Also true for code 13, matching getObject.
        return ( (t == VARIANT_JCOMOBJ) || (t == 13) );
    }
    
    public boolean isArray()
    {
        int t  = getType();
        // Either flag marks an array: 0x2008 and 0x1008 both return true, 0x0008 false.
        return (( t & 0x2000 ) != 0) || (( t & 0x1000 ) != 0);
    }

    public int getArrayType()
    {
        int t  = getType();
        
        if (!isArray())
           return 0;

        // Both flag bits are cleared: 0x2003 gives 0x0003 (VARIANT_INT4). For a non-array the
        // result is 0, which none of the isXxxArray checks match.
        return (t & (~0x2000)) & (~0x1000);
    }

    public boolean isByteArray()
    {
        int t  = getArrayType();
        return ((t == VARIANT_CHAR) || (t == VARIANT_BYTE));
    }

    public boolean isBooleanArray()
    {
        int t  = getArrayType();
        return (t == VARIANT_BOOLEAN);
    }

    public boolean isIntArray()
    {
        int t  = getArrayType();
        return ((t == VARIANT_INT4) || (t == VARIANT_UINT4) || 
                (t == VARIANT_INT) || (t == VARIANT_UINT));
    }

    public boolean isShortArray()
    {
        int t  = getArrayType();
        return ((t == VARIANT_SHORT) || (t == VARIANT_USHORT));
    }

    public boolean isFloatArray()
    {
        int t  = getArrayType();
        return (t == VARIANT_FLOAT );
    }

    public boolean isDoubleArray()
    {
        int t  = getArrayType();
        return (t == VARIANT_DOUBLE );
    }

    public boolean isStringArray()
    {
        int t  = getArrayType();
        return (t == VARIANT_STRING );
    }

    public boolean isDateArray()
    {
        int t  = getArrayType();
        return (t == VARIANT_DATE );
    }

    public boolean isCurrencyArray()
    {
        int t  = getArrayType();
        return (t == VARIANT_CY );
    }

    public boolean isVariantArray()
    {
        // True for tag 0x200c or 0x100c.
        return ( getArrayType() == VARIANT_VARIANT );
    }

    public boolean isJComObjectArray()
    {
        int t  = getArrayType();
        // 0x2009 and 0x200d both count as object arrays.
        return (( t == VARIANT_JCOMOBJ ) || ( t == 13 ));
    }

    public boolean isRecord()
    {
        int t  = getType();
        // Only the scalar record tag; there is no record-array check.
        return (( t == VARIANT_RECORD ));
    }

    public boolean isMultiDimensionalArray()
    {
       // Relies on the native dimension count; a one-dimensional array gives false.
       return (getNumberOfArrayDimensions() > 1);
    }


    public native int getNumberOfArrayDimensions();
    public native Class getRecordClass();

    public Object getObject()
    {
        // Returns a boxed value chosen by tag. Null comes back for empty, null and 0x18 tags, for
        // a record that fails to load, for scalar tags with no case, and for arrays of records,
        // decimals or unmapped element types.
        switch (getType())
        {
            case JComVariant.VARIANT_EMPTY:
            case JComVariant.VARIANT_NULL:
            case 0x18: // VARIANT_VOID
            {
              return null;
            }

            /*
             * Base types
             */

            case JComVariant.VARIANT_BYTE:
            case JComVariant.VARIANT_CHAR:
            {
              // CHAR and BYTE both come back as Byte.
              return new Byte(getByte());
            }
            case JComVariant.VARIANT_SHORT:
            case JComVariant.VARIANT_USHORT:
            {
              return new Short(getShort());
            }
            case JComVariant.VARIANT_UINT4:
            case JComVariant.VARIANT_INT4:
            case JComVariant.VARIANT_INT:
            case JComVariant.VARIANT_UINT:
            {
              return new Integer(getInt());
            }
            case JComVariant.VARIANT_FLOAT:
            {
              return new Float(getFloat());
            }
            case JComVariant.VARIANT_DOUBLE:
            {
              return new Double(getDouble());
            }
            case JComVariant.VARIANT_BOOLEAN:
            {
              return new Boolean(getBoolean());
            }
            case JComVariant.VARIANT_STRING:
            {
              return getString();
            }
            case JComVariant.VARIANT_DECIMAL:
            {
              return getDecimal();
            }
            case JComVariant.VARIANT_CY:
            {
              // The currency value is boxed as the raw long from getCurrency, with no scaling
              // here.
              return new Long(getCurrency());
            }
            case JComVariant.VARIANT_DATE:
            {
              return getDate();
            }
            case JComVariant.VARIANT_JCOMOBJ:
            case 13:
            {
              return getJcomObject();
            }
            case JComVariant.VARIANT_RECORD:
            {
                try
                {
                  return getRecord();
                } catch (Exception je)
                {
                  // Record read failures are swallowed and reported as null.
                  return null;
                }
            }
            default:
            {
                int type = getType();

                // Array branch. For example, tag 0x2005 leaves element code 0x0005, so
                // getDoubleArray returns a double[].
                if ((type & 0x2000) != 0 || (type & 0x1000) != 0)
                {
                    // isArray()
                    switch (type & (~0x2000) & (~0x1000))
                    {
                        /*
                         * Base types
                         */

                        case JComVariant.VARIANT_BYTE:
                        case JComVariant.VARIANT_CHAR:
                        {
                          return getByteArray();
                        }
                        case JComVariant.VARIANT_SHORT:
                        case JComVariant.VARIANT_USHORT:
                        {
                          return getShortArray();
                        }
                        case JComVariant.VARIANT_UINT4:
                        case JComVariant.VARIANT_INT4:
                        case JComVariant.VARIANT_INT:
                        case JComVariant.VARIANT_UINT:
                        {
                          return getIntArray();
                        }
                        case JComVariant.VARIANT_FLOAT:
                        {
                          return getFloatArray();
                        }
                        case JComVariant.VARIANT_DOUBLE:
                        {
                          return getDoubleArray();
                        }
                        case JComVariant.VARIANT_BOOLEAN:
                        {
                          return getBooleanArray();
                        }
                        case JComVariant.VARIANT_STRING:
                        {
                          return getStringArray();
                        }
                        case JComVariant.VARIANT_CY:
                        {
                          return getCurrencyArray();
                        }
                        case JComVariant.VARIANT_DATE:
                        {
                          return getDateArray();
                        }
                        case JComVariant.VARIANT_VARIANT:
                        {
                          return getVariantArray();
                        }
                        case JComVariant.VARIANT_JCOMOBJ:
                        case 13:
                        {
                          return getJComObjectArray();
                        }
                        // Record arrays, and element codes with no case such as VARIANT_DECIMAL,
                        // give null.
                        case JComVariant.VARIANT_RECORD:
                        default:
                          return null;
                    }
                }
            }


        }
        // Reached by scalar tags with no case, e.g. VARIANT_ERROR (0x0a) or VARIANT_FILETIME
        // (0x40).
        return null;
    }

    public String toString()
    {
      // Text form by tag. Booleans have no case here, so they go through getObject: a true value
      // becomes Boolean.TRUE and then "true".
      switch (getType())
        {
            case JComVariant.VARIANT_EMPTY:
            case JComVariant.VARIANT_NULL:
            case 0x18: // VARIANT_VOID
            {
              return "null";
            }

            /*
             * Base types
             */

            case JComVariant.VARIANT_BYTE:
            case JComVariant.VARIANT_CHAR:
            {
              // The byte is printed signed, so 0xFF prints as "-1".
              return String.valueOf(getByte());
            }
            case JComVariant.VARIANT_SHORT:
            case JComVariant.VARIANT_USHORT:
            {
              return String.valueOf(getShort());
            }
            case JComVariant.VARIANT_UINT4:
            case JComVariant.VARIANT_INT4:
            case JComVariant.VARIANT_INT:
            case JComVariant.VARIANT_UINT:
            {
              return String.valueOf(getInt());
            }
            case JComVariant.VARIANT_FLOAT:
            {
              return String.valueOf(getFloat());
            }
            case JComVariant.VARIANT_DOUBLE:
            {
              return String.valueOf(getDouble());
            }
            case JComVariant.VARIANT_STRING:
            {
              return getString();
            }
            case JComVariant.VARIANT_DECIMAL:
            {
              return String.valueOf(getDecimal());
            }
            case JComVariant.VARIANT_CY:
            {
              // The raw currency long is printed without scaling.
              return String.valueOf(getCurrency());
            }
            case JComVariant.VARIANT_DATE:
            {
              return String.valueOf(getDate());
            }
            case JComVariant.VARIANT_JCOMOBJ:
            case 13:
            {
              return String.valueOf(getJcomObject());
            }
            default:
            {
              // Arrays print in Java's default array form, such as "[I@" followed by a hash,
              // because getObject returns the bare array. Unknown tags give the fixed marker text.
              Object ret = getObject();
              if (ret == null)
                return "<Unsupported-variant>";
              else
                return ret.toString();
            }
        }
    }

    public native int getType();
   
    public native int getInt();
    public native short getShort();
    public native byte getByte();
    public native boolean getBoolean();
    public native float getFloat();
    public native double getDouble();
    public native String getString();
    public native JComObject getJcomObject();
    public native long getCurrency();
    public native Date getDate();
    public native BigDecimal getDecimal();
    public native JComRecord getRecord() throws JComException;
    public native Object getMultiDimensionalArray() throws JComException;
    public native Date getFileTime();
    
    public native void setType(int t);
    
    public native void setByte(byte b);
    public native void setInt(int i);
    public native void setShort(short s);
    public native void setBoolean(boolean b);
    public native void setFloat(float f);
    public native void setDouble(double d);
    public native void setString(String s);
    public native void setJcomObject(JComObject o);
    public native void setDate(Date pDate);
    public native void setFileTime(Date pDate);
    public native void setCurrency(long curr);
    public native void setDecimal(BigDecimal dec);
    /**
     * A null enumeration throws NullPointerException. The tag is VARIANT_INT4, unlike the int
     * constructor's VARIANT_INT, but both behave the same in isInt and getObject.
     */
    public void setEnumeratedValue(JComEnumeration e)
    {
       setInt(e.getEnumeratedIntValue());
       setType(VARIANT_INT4);
    }

    
    public native int[] getIntArray();
    public native byte[] getByteArray();
    public native short[] getShortArray();
    public native boolean[] getBooleanArray();
    public native float[] getFloatArray();
    public native double[] getDoubleArray();
    public native String[] getStringArray();
    public native Date[] getDateArray();
    public native long[] getCurrencyArray();

    public native JComVariant[] getVariantArray();
    public native JComObject[] getJComObjectArray();
    
    public JComVariant(int[] array)
    {
       setIntArray(array);
       // int[] is tagged 0x2000 | 0x16 = 0x2016, so getArrayType gives 0x16, isIntArray is true
       // and getObject calls getIntArray.
       setType( 0x2000 | VARIANT_INT);
    }

    public JComVariant(byte[] array)
    {
       setByteArray(array);
       // Tagged 0x2011; isByteArray is true, and getObject returns the byte[] from getByteArray.
       setType( 0x2000 | VARIANT_BYTE);
    }

    public JComVariant(short[] array)
    {
       setShortArray(array);
       setType( 0x2000 | VARIANT_SHORT);
    }

    public JComVariant(float[] array)
    {
       setFloatArray(array);
       setType( 0x2000 | VARIANT_FLOAT);
    }

    public JComVariant(double[] array)
    {
       setDoubleArray(array);
       setType( 0x2000 | VARIANT_DOUBLE);
    }

    public JComVariant(String[] array)
    {
       setStringArray(array);
       // Tagged 0x2008, read back through getStringArray.
       setType( 0x2000 | VARIANT_STRING);
    }

    public JComVariant(Date[] array)
    {
       setDateArray(array);
       setType( 0x2000 | VARIANT_DATE);
    }

    public JComVariant(JComObject[] array)
    {
       setJComObjectArray(array);
       // Tagged 0x2009, read back through getJComObjectArray.
       setType( 0x2000 | VARIANT_JCOMOBJ);
    }

    public native void setIntArray(int[] anArray);
    public native void setByteArray(byte[] anArray);
    public native void setShortArray(short[] anArray);
    /**
     * There is no constructor for boolean or currency arrays. A caller using these setters must
     * also set the tag, e.g. setType(0x2000 | VARIANT_BOOLEAN).
     */
    public native void setBooleanArray(boolean[] anArray);
    public native void setFloatArray(float[] anArray);
    public native void setDoubleArray(double[] anArray);
    public native void setStringArray(String[] anArray);
    public native void setDateArray(Date[] anArray);
    public native void setCurrencyArray(long[] anArray);
    public native void setVariantArray(JComVariant[] anArray);
    public native void setJComObjectArray(JComObject[] anArray);
    
    /**
     * Takes the rank, the element code and the array itself.
     */
    public native void setMultiDimensionalArray(int nDims, int type, Object array) throws JComException;
    public void setMultiDimensionalArray(Object array) throws JComException
    {
        // The rank and element code come from the runtime array class: a double[][] becomes (2,
        // VARIANT_DOUBLE, array). Only int, float, short, double, String, byte and BigDecimal
        // arrays of rank 1 to 3 are mapped. Anything else, such as a boolean[], a rank-4 array or
        // null, reaches the exception.
        if (array instanceof int[][][])
        {
           // int arrays are tagged VARIANT_INT here, matching the int[] constructor.
           setMultiDimensionalArray(3, JComVariant.VARIANT_INT, array);
        }
        else if (array instanceof int[][])
        {
           setMultiDimensionalArray(2, JComVariant.VARIANT_INT, array);
        }
        else if (array instanceof int[])
        {
           setMultiDimensionalArray(1, JComVariant.VARIANT_INT, array);
        }
        else if (array instanceof float[][][])
        {
           setMultiDimensionalArray(3, JComVariant.VARIANT_FLOAT, array);
        }
        else if (array instanceof float[][])
        {
           setMultiDimensionalArray(2, JComVariant.VARIANT_FLOAT, array);
        }
        else if (array instanceof float[])
        {
           setMultiDimensionalArray(1, JComVariant.VARIANT_FLOAT, array);
        }
        else if (array instanceof short[][][])
        {
           setMultiDimensionalArray(3, JComVariant.VARIANT_SHORT, array);
        }
        else if (array instanceof short[][])
        {
           setMultiDimensionalArray(2, JComVariant.VARIANT_SHORT, array);
        }
        else if (array instanceof short[])
        {
           setMultiDimensionalArray(1, JComVariant.VARIANT_SHORT, array);
        }
        else if (array instanceof double[][][])
        {
           setMultiDimensionalArray(3, JComVariant.VARIANT_DOUBLE, array);
        }
        else if (array instanceof double[][])
        {
           setMultiDimensionalArray(2, JComVariant.VARIANT_DOUBLE, array);
        }
        else if (array instanceof double[])
        {
           setMultiDimensionalArray(1, JComVariant.VARIANT_DOUBLE, array);
        }
        else if (array instanceof String[][][])
        {
           setMultiDimensionalArray(3, JComVariant.VARIANT_STRING, array);
        }
        else if (array instanceof String[][])
        {
           setMultiDimensionalArray(2, JComVariant.VARIANT_STRING, array);
        }
        else if (array instanceof String[])
        {
           setMultiDimensionalArray(1, JComVariant.VARIANT_STRING, array);
        }
        else if (array instanceof byte[][][])
        {
           setMultiDimensionalArray(3, JComVariant.VARIANT_BYTE, array);
        }
        else if (array instanceof byte[][])
        {
           setMultiDimensionalArray(2, JComVariant.VARIANT_BYTE, array);
        }
        else if (array instanceof byte[])
        {
           setMultiDimensionalArray(1, JComVariant.VARIANT_BYTE, array);
        }
        else if (array instanceof BigDecimal[][][])
        {
           // Decimal arrays have no case in getObject's array branch, so reading one back that way
           // gives null.
           setMultiDimensionalArray(3, JComVariant.VARIANT_DECIMAL, array);
        }
        else if (array instanceof BigDecimal[][])
        {
           setMultiDimensionalArray(2, JComVariant.VARIANT_DECIMAL, array);
        }
        else if (array instanceof BigDecimal[])
        {
           setMultiDimensionalArray(1, JComVariant.VARIANT_DECIMAL, array);
        }
        else
        {
          throw new JComException("Argument type is not handled by this method, try calling other overload directly.");
        }
    }


    
    
    public native void setRecord(JComRecord record) throws JComException;

    long variantData = 0;
    
    /**
     * Synchronized on this variant, so release and finalize cannot run it at the same time.
     */
    synchronized native void freeMemory();

    static native void initialize();
    
    protected void finalize() throws Throwable
    {
        // This also runs for variants already freed with release.
        freeMemory();
    }
    
    /**
     * Frees the native value now. finalize still calls freeMemory later, so a released variant
     * goes through freeMemory twice.
     */
    public void release()
    {
       freeMemory();
    }    
}
