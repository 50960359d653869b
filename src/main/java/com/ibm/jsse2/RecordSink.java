package com.ibm.jsse2;

// Takes the bytes of the records that were read, as they are consumed.
interface RecordSink {
    void update(byte[] data, int offset, int length);
}
