package com.obvoza.pospay.client.data.model;

import java.io.Serializable;

/**
 * The counter behind the retrieval reference numbers this client makes (1..9999, then 0). The id
 * is given by the store on the first save.
 */
public class RefNumberData implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 0 until the first save gives it an id.
     */
    private long id;
    private int refNumber;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getRefNumber() {
        return refNumber;
    }

    /**
     * Accepts any int; keeping the counter within 0..9999 is up to the caller.
     */
    public void setRefNumber(int refNumber) {
        this.refNumber = refNumber;
    }

    @Override
    public String toString() {
        return "RefNumberData [id=" + id + ", refNumber=" + refNumber + "]";
    }
}
