package com.talnoro.poc.client.util.events;

import java.util.Vector;

/**
 * One event from an EventDispatcher. Its type says which of the values are set: 10 progress
 * (bytes, current count, current total), 20 a key or selection code, 30 a status message with
 * detail and preview lines, 31/37/38 a message with a flag, 33 the item count, 39 a vector.
 */
public final class Event {
    private int type;
    private int code;
    private int int1;
    private int int2;
    private int int3;
    private int secondaryInt;
    private String string;
    private String label;
    private String[] stringArray;
    private boolean flag;
    private Vector vector;
    private Object source;

    public int getType() {
        return type;
    }

    void setType(int type) {
        this.type = type;
    }

    public int getCode() {
        return code;
    }

    void setCode(int code) {
        this.code = code;
    }

    public int getBytes() {
        return int1;
    }

    void setInt1(int int1) {
        this.int1 = int1;
    }

    public int getCurrentCount() {
        return int2;
    }

    void setInt2(int int2) {
        this.int2 = int2;
    }

    public int getCurrentTotal() {
        return int3;
    }

    void setInt3(int int3) {
        this.int3 = int3;
    }

    public int getItemCount() {
        return secondaryInt;
    }

    void setSecondaryInt(int secondaryInt) {
        this.secondaryInt = secondaryInt;
    }

    public String getMessage() {
        return string;
    }

    void setString(String string) {
        this.string = string;
    }

    public String getDetail() {
        return label;
    }

    void setLabel(String label) {
        this.label = label;
    }

    public String[] getImages() {
        return stringArray;
    }

    void setStringArray(String[] stringArray) {
        this.stringArray = stringArray;
    }

    public boolean isUserVisible() {
        return flag;
    }

    void setFlag(boolean flag) {
        this.flag = flag;
    }

    public Vector getResults() {
        return vector;
    }

    void setVector(Vector vector) {
        this.vector = vector;
    }

    public Object getSource() {
        return source;
    }

    void setSource(Object source) {
        this.source = source;
    }
}
