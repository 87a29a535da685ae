package com.zentalin.glue.msg;

import com.zentalin.glue.msg.util.PosMessageUtil;

import java.util.Map;

/**
 * One field of a message layout. getGroupAttrs treats type "G" as a group header and "GE" as its
 * elements.
 */
public class PosMessageAttributeDefinition {
    
    private String   type      ;
    private int      seq       ;
    private String   id        ;
    private String   name      ;
    private String   datatype  ;
    private int length    ;
    private int precision ;

    public PosMessageAttributeDefinition() {
    }
    
    /**
     * Every value is cast to String, so a non-String entry throws ClassCastException. Missing keys
     * leave the string fields null. seq, length and precision get whatever getIntFromString
     * returns for their strings, including null.
     */
    public PosMessageAttributeDefinition(Map attr) {
        this.type       = (String)attr.get( "type"      );
        // seq, length and precision are stored as int, so they hold only what getIntFromString
        // returns.
        this.seq        = PosMessageUtil.getIntFromString((String)attr.get( "seq"       ));
        this.id         = (String)attr.get( "id"        );
        this.name       = (String)attr.get( "name"      );
        this.datatype   = (String)attr.get( "datatype"  );
        this.length     = PosMessageUtil.getIntFromString((String)attr.get( "length"    ));
        this.precision  = PosMessageUtil.getIntFromString((String)attr.get( "precision" ));
    }

    /**
     * Returns the datatype.
     * @return String
     */
    public String getDatatype() {
        return this.datatype;
    }

    /**
     * Returns the id.
     * @return String
     */
    public String getId() {
        return this.id;
    }

    /**
     * Returns the length.
     * @return int
     */
    public int getLength() {
        return this.length;
    }

    /**
     * Returns the name.
     * @return String
     */
    public String getName() {
        return this.name;
    }

    /**
     * Returns the precision.
     * @return int
     */
    public int getPrecision() {
        return this.precision;
    }

    /**
     * Returns the seq.
     * @return int
     */
    public int getSeq() {
        return this.seq;
    }

    /**
     * Returns the type.
     * @return String
     */
    public String getType() {
        return this.type;
    }

    /**
     * Sets the datatype.
     * @param datatype The datatype to set
     */
    public void setDatatype(String datatype) {
        this.datatype = datatype;
    }

    /**
     * Sets the id.
     * @param id The id to set
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * Sets the length.
     * @param length The length to set
     */
    public void setLength(int length) {
        this.length = length;
    }

    /**
     * Sets the name.
     * @param name The name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Sets the precision.
     * @param precision The precision to set
     */
    public void setPrecision(int precision) {
        this.precision = precision;
    }

    /**
     * Sets the seq.
     * @param seq The seq to set
     */
    public void setSeq(int seq) {
        this.seq = seq;
    }

    /**
     * Sets the type.
     * @param type The type to set
     */
    public void setType(String type) {
        this.type = type;
    }

}
