/*
 * Abstract serializable error base that keeps an integer type code, set at construction; each
 * subclass supplies the message text.
 */
package tech.brisavik.sdk.v5.utils;

import java.io.Serializable;

public abstract class PCAbstractError implements Serializable {

    protected int type;

    public PCAbstractError(int type) {
        this.setType(type);
    }

    protected void setType(int mType) {
        this.type = mType;
    }

    abstract public String getMessage();

    public int getType() {
        return type;
    }
}
