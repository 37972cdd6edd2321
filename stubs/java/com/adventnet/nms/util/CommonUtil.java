// Stand-in for the WebNMS platform's CommonUtil: Java serialization of objects sent between front and back end.
package com.adventnet.nms.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class CommonUtil
{
    public static byte[] serializeObject(Object o)
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(o);
            out.close();
            return bytes.toByteArray();
        }
        catch (Exception e)
        {
            NmsLogMgr.MISCERR.fail("CommonUtil: cannot serialize " + o, e);//No I18N
            return new byte[0];
        }
    }

    public static Object deSerializeObject(byte[] data)
    {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data)))
        {
            return in.readObject();
        }
        catch (Exception e)
        {
            NmsLogMgr.MISCERR.fail("CommonUtil: cannot deserialize", e);//No I18N
            return null;
        }
    }
}
