package org.jpos.iso;

import java.io.PrintStream;
import java.util.Map;
import java.util.TreeMap;

/**
 * Replacement of the jPOS ISOMsg (jPOS is AGPL and is not used): an ISO 8583 message as its MTI
 * and its fields as text. The bytes on the wire are made and read by the SDI message formatter,
 * which hands the encoding on to net.sf.j8583.
 */
public class ISOMsg {

    private String mti;
    private final Map<Integer, String> fields = new TreeMap<>();

    /**
     * Without an MTI this gives null, unlike jPOS, which throws ISOException.
     */
    public String getMTI() {
        return mti;
    }

    public void setMTI(String mti) {
        this.mti = mti;
    }

    public void set(int field, String value) {
        if (value == null) {
            fields.remove(field);
        } else {
            fields.put(field, value);
        }
    }

    public boolean hasField(int field) {
        return fields.containsKey(field);
    }

    public String getString(int field) {
        return fields.get(field);
    }

    /**
     * Prints the message as an XML-like list of its fields.
     */
    public void dump(PrintStream p, String indent) {
        p.println(indent + "<isomsg>");
        p.println(indent + "  <field id=\"0\" value=\"" + mti + "\"/>");
        for (Map.Entry<Integer, String> field : fields.entrySet()) {
            p.println(indent + "  <field id=\"" + field.getKey() + "\" value=\"" + field.getValue() + "\"/>");
        }
        p.println(indent + "</isomsg>");
    }
}
