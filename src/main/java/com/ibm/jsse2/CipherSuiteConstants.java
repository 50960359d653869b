package com.ibm.jsse2;

// The key exchanges, bulk ciphers and MAC hashes that cipher suites are made of.
interface CipherSuiteConstants {
    CipherSuite.KeyExchange KX_NULL = new CipherSuite.KeyExchange("NULL", false);
    CipherSuite.KeyExchange KX_RSA = new CipherSuite.KeyExchange("RSA", true);
    CipherSuite.KeyExchange KX_RSA_EXPORT = new CipherSuite.KeyExchange("RSA_EXPORT", true);
    CipherSuite.KeyExchange KX_DHE_DSS = new CipherSuite.KeyExchange("DHE_DSS", true);
    CipherSuite.KeyExchange KX_DHE_RSA = new CipherSuite.KeyExchange("DHE_RSA", true);
    CipherSuite.KeyExchange KX_KRB5 = new CipherSuite.KeyExchange("KRB5", true);
    CipherSuite.KeyExchange KX_KRB5_EXPORT = new CipherSuite.KeyExchange("KRB5_EXPORT", true);
    CipherSuite.KeyExchange KX_FORTEZZA = new CipherSuite.KeyExchange("FORTEZZA", true);

    // name, key size, [secret size,] IV size, supported; the 40-bit ones are exportable
    CipherSuite.BulkCipher CIPHER_NULL = new CipherSuite.BulkCipher("NULL", 0, 0, 0, true);
    CipherSuite.BulkCipher RC4_128 = new CipherSuite.BulkCipher("RC4_128", 16, 0, true);
    CipherSuite.BulkCipher RC4_40 = new CipherSuite.BulkCipher("RC4_40", 5, 16, 0, true);
    CipherSuite.BulkCipher RC2_40 = new CipherSuite.BulkCipher("RC2_40", 5, 16, 8, true);
    CipherSuite.BulkCipher DES_CBC = new CipherSuite.BulkCipher("DES_CBC", 8, 8, true);
    CipherSuite.BulkCipher DES40 = new CipherSuite.BulkCipher("DES40_CBC", 5, 8, 8, true);
    CipherSuite.BulkCipher TRIPLE_DES = new CipherSuite.BulkCipher("3DES_EDE_CBC", 24, 8, true);
    CipherSuite.BulkCipher AES_128 = new CipherSuite.BulkCipher("AES_128_CBC", 16, 16, true);
    CipherSuite.BulkCipher AES_256 = new CipherSuite.BulkCipher("AES_256_CBC", 32, 16, true);

    // named as the MAC and digest algorithms: HashInstance builds its MAC from the name
    CipherSuite.HashInfo HASH_MD5 = new CipherSuite.HashInfo("MD5", 16);
    CipherSuite.HashInfo HASH_SHA1 = new CipherSuite.HashInfo("SHA1", 20);
    CipherSuite.HashInfo HASH_SHA256 = new CipherSuite.HashInfo("SHA256", 32);
}
