package com.ibm.jsse2;

// A source of records; nothing is called through it.
interface RecordSource {
}
