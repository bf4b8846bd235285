/*
 * Wraps a byte array as octet-stream data while keeping the array itself reachable, so a consumer
 * can take the bytes directly instead of reading the stream.
 */
package com.ibm.xml.crypto.dsig.dom.transform;

import java.io.ByteArrayInputStream;

import javax.xml.crypto.OctetStreamData;

/**
 * An octet stream over bytes held in memory.
 */
public class BinaryData extends OctetStreamData
{
    private byte[] data;

    public BinaryData(byte[] data) {
        super(new ByteArrayInputStream(data));
        this.data = data;
    }

    /**
     * Returns the bytes as they are, not a copy.
     */
    public byte[] getData() {
        return data;
    }
}
