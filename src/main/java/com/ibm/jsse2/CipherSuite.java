/*
 * Builds a static registry of TLS cipher suites, each pairing a key exchange and a bulk cipher
 * with a hash picked from the end of the suite name. The class initializer registers suites by
 * numeric id, and only enabled ones also go into a name map. forName resolves names against that
 * name map and rejects anything disabled. forId combines two wire bytes into an id and falls back
 * to a disabled placeholder. Whether a suite is usable depends on its enabled flag and, for
 * AES_256, a one-time probe that builds a real cipher and caches the result.
 */
package com.ibm.jsse2;

import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

final class CipherSuite implements Comparable<CipherSuite>, CipherSuiteConstants {
  /**
   * Describes a bulk cipher by its key, secret and IV sizes; which constructor is used alone
   * decides exportable.
   */
  static final class BulkCipher {
    /**
     * One probe result per cipher, shared by all instances and read and written only inside the
     * synchronized checkAvailable.
     */
    private static final Map<BulkCipher, Boolean> availabilityCache;
    
    private static String testString;
    
    final String name;
    
    final int keySize;
    
    /**
     * Equals keySize for the four-argument constructor; only the exportable constructor lets it
     * differ.
     */
    final int secretSize;
    
    final int ivSize;
    
    final boolean exportable;
    
    /**
     * A false value makes isUsable false and also disables every suite built on this cipher.
     */
    final boolean supported;
    
    static {
      char[] chars = "".toCharArray();
      // XOR-decode the obfuscated test string
      for (int i = 0; i < chars.length; i++) {
        int key;
        switch (i % 5) {
          case 0:
            key = 85;
            break;
          case 1:
            key = 1;
            break;
          case 2:
            key = 60;
            break;
          case 3:
            key = 97;
            break;
          default:
            key = 41;
            break;
        } 
        chars[i] = (char)(chars[i] ^ key);
      } 
      testString = (new String(chars)).intern();
      // Created after testString, so both exist before checkAvailable can run.
      availabilityCache = new HashMap<>(8);
    }
    
    BulkCipher(String name0, int keySize0, int ivSize0, boolean supported0) {
      this.name = name0;
      this.keySize = keySize0;
      this.ivSize = ivSize0;
      this.supported = supported0;
      this.secretSize = keySize0;
      this.exportable = false;
    }
    
    /**
     * Exportable form: the secret handed to createCipher can be sized separately from keySize.
     */
    BulkCipher(String name0, int keySize0, int secretSize0, int ivSize0, boolean supported0) {
      this.name = name0;
      this.keySize = keySize0;
      this.ivSize = ivSize0;
      this.supported = supported0;
      this.secretSize = secretSize0;
      this.exportable = true;
    }
    
    CipherImpl createCipher(ProtocolVersion protocolVersion, byte[] key, byte[] iv, boolean encrypting) throws NoSuchAlgorithmException {
      return CipherImpl.create(protocolVersion, this, key, iv, encrypting);
    }
    
    /**
     * Only AES_256 is probed; other supported ciphers are taken as usable without creating
     * anything.
     */
    boolean isUsable() {
      if (!this.supported)
        return false; 
      if (this == AES_256)
        return checkAvailable(this); 
      return true;
    }
    
    static synchronized void clearCache() {
    }
    
    /**
     * The first call for a cipher builds an encrypting instance with key and IV arrays sized by
     * secretSize and ivSize. A NoSuchAlgorithmException records false. Later calls return the
     * cached answer without building again.
     */
    private static synchronized boolean checkAvailable(BulkCipher cipher) {
      Boolean b = availabilityCache.get(cipher);
      CipherImpl impl = null;
      if (b == null) {
        try {
          byte[] key = new byte[cipher.secretSize];
          byte[] iv = new byte[cipher.ivSize];
          impl = cipher.createCipher(ProtocolVersion.TLS11, key, iv, true);
          b = Boolean.TRUE;
        } catch (NoSuchAlgorithmException nsae) {
          b = Boolean.FALSE;
        } 
        // The result is cached before the trial doFinal runs, so the probe is attempted once per
        // cipher.
        availabilityCache.put(cipher, b);
        // impl stays null when creation threw, so the trial encryption runs only for a cipher that
        // was built.
        if (impl != null)
          impl.doFinal(testString.getBytes()); 
      } 
      return b.booleanValue();
    }
    
    public String toString() {
      return this.name;
    }
  }
  
  static final class HashInfo {
    final String name;
    
    final int length;
    
    HashInfo(String name0, int length0) {
      this.name = name0;
      this.length = length0;
    }
    
    HashInstance createInstance(ProtocolVersion protocolVersion, byte[] secret) throws NoSuchAlgorithmException {
      return new HashInstance(this, protocolVersion, secret);
    }
    
    public String toString() {
      return this.name;
    }
  }
  
  static final class KeyExchange {
    final String name;
    
    final boolean authenticated;
    
    KeyExchange(String name0, boolean authenticated0) {
      this.name = name0;
      this.authenticated = authenticated0;
    }
    
    public String toString() {
      return this.name;
    }
  }
  
  /**
   * Read once at class load; the constructor uses it to add the requiresAES condition.
   */
  private static final boolean debugEnabled = DebugConfig.isEnabled();
  
  static final int VERSION_MAJOR = 1;
  
  private static final Map<Integer, CipherSuite> idMap;
  
  private static final Map<String, CipherSuite> nameMap;
  
  static final CipherSuite NULL_SUITE;
  
  /**
   * Its entries are suffixes, prefixes and error text indexed by position. Static fields
   * initialize in textual order, so this array is filled before the static block below calls
   * register.
   */
  private static String[] messages = new String[] { 
      decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), 
      decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")) };
  
  static final int MAX_LENGTH = 300;
  
  static final boolean ALLOW_EXPORT = false;
  
  final String name;
  
  final int id;
  
  /**
   * Ranking value used by compareTo; registered suites use 1 to 950, and placeholders use 0.
   */
  final int strength;
  
  final KeyExchange keyExchange;
  
  final BulkCipher bulkCipher;
  
  final HashInfo hashInfo;
  
  final boolean exportable;
  
  final boolean enabled;
  
  /**
   * The hash check order matters when one suffix is a tail of another: messages[2] is tested
   * first, then messages[0], then messages[3]. A name matching none throws, and during class
   * initialization that fails the whole class.
   */
  private CipherSuite(String name0, int id0, int strength0, KeyExchange keyExchange0, BulkCipher bulkCipher0, boolean enabledByDefault, boolean requiresAES) {
    this.name = name0;
    this.id = id0;
    this.strength = strength0;
    this.keyExchange = keyExchange0;
    this.bulkCipher = bulkCipher0;
    this.exportable = bulkCipher0.exportable;
    if (name0.endsWith(messages[2])) {
      this.hashInfo = HASH_SHA256;
    } else if (name0.endsWith(messages[0])) {
      this.hashInfo = HASH_SHA1;
    } else if (name0.endsWith(messages[3])) {
      this.hashInfo = HASH_MD5;
    } else {
      throw new IllegalArgumentException(messages[1] + name0);
    } 
    // A suite is enabled only if it is enabled by default, its key exchange is authenticated and
    // its bulk cipher is supported. For example, id 0 passes false for enabledByDefault, so it
    // ends up disabled whatever its cipher.
    boolean enabled0 = (enabledByDefault & keyExchange0.authenticated);
    enabled0 &= bulkCipher0.supported;
    // With debug on, suites registered with requiresAES false, such as id 4, are disabled as well.
    if (debugEnabled)
      enabled0 &= requiresAES; 
    this.enabled = enabled0;
  }
  
  /**
   * Placeholder for ids with no real components. It is never enabled, so isUsable returns before
   * reading the null bulkCipher.
   */
  private CipherSuite(String name0, int id0) {
    this.name = name0;
    this.id = id0;
    this.enabled = false;
    this.strength = 0;
    this.keyExchange = null;
    this.bulkCipher = null;
    this.hashInfo = null;
    this.exportable = false;
  }
  
  boolean isUsable() {
    if (this.enabled)
      return this.bulkCipher.isUsable(); 
    return false;
  }
  
  /**
   * For TLS 1.0 and later every suite passes. Below that, only suites using AES_128 or AES_256
   * fail; placeholders pass because their null bulkCipher matches neither.
   */
  boolean isSupported(ProtocolVersion protocolVersion) {
    if (protocolVersion.value >= ProtocolVersion.TLS10.value)
      return true; 
    if (this.bulkCipher == AES_128 || this.bulkCipher == AES_256)
      return false; 
    return true;
  }
  
  /**
   * Sorts by descending strength. For this at 950 and s at 830, the result is 830 - 950 = -120, so
   * this comes first. Strengths stay small, so the subtraction cannot overflow.
   */
  public int compareTo(CipherSuite s) {
    return s.strength - this.strength;
  }
  
  public String toString() {
    return this.name;
  }
  
  /**
   * Returns only enabled suites. A null name, an unknown name or a disabled one throws
   * IllegalArgumentException, and the message gets an extra note when debug is on.
   */
  static CipherSuite forName(String name) {
    if (name == null)
      throw new IllegalArgumentException(messages[8]); 
    // A name starting with messages[6] has its first three characters swapped for messages[4]
    // before lookup.
    if (name.startsWith(messages[6]))
      name = messages[4] + name.substring(3); 
    CipherSuite s = nameMap.get(name);
    // nameMap holds only enabled suites, so a disabled suite normally already shows up here as
    // null.
    if (s == null || !s.enabled) {
      String err = name;
      if (DebugConfig.isEnabled())
        err = err + messages[5]; 
      throw new IllegalArgumentException(messages[7] + err);
    } 
    return s;
  }
  
  /**
   * Masking undoes sign extension of byte arguments. For example, b1 = 0xFE and b2 = 0xFF give
   * 0xFE << 8 | 0xFF = 65279, a registered id.
   */
  static CipherSuite forId(int b1, int b2) {
    int msb = b1 & 0xFF;
    int lsb = b2 & 0xFF;
    int id = msb << 8 | lsb;
    CipherSuite s = idMap.get(id);
    // Unknown ids get a new disabled placeholder on each call, and it is not added to idMap. Its
    // name uses unpadded lowercase hex, so a byte of 5 becomes "5".
    if (s == null) {
      String MSB = Integer.toString(msb, 16);
      String LSB = Integer.toString(lsb, 16);
      s = new CipherSuite(messages[11] + MSB + messages[12] + LSB, id);
    } 
    return s;
  }
  
  /**
   * Returns the live value view of nameMap, which holds only enabled suites.
   */
  static Collection<CipherSuite> values() {
    return nameMap.values();
  }
  
  /**
   * Every suite goes into idMap, but only enabled ones are put into nameMap. A repeated id throws
   * at class load.
   */
  private static void register(String name, int id, int strength, KeyExchange keyExchange, BulkCipher bulkCipher, boolean enabledByDefault, boolean requiresAES) {
    CipherSuite s = new CipherSuite(name, id, strength, keyExchange, bulkCipher, enabledByDefault, requiresAES);
    if (idMap.put(id, s) != null)
      throw new RuntimeException(messages[9] + id + messages[10] + name); 
    if (s.enabled && 
      nameMap.put(name, s) != null)
      throw new RuntimeException(messages[9] + id + messages[10] + name); 
  }
  
  /**
   * Adds a disabled placeholder under its id so forId returns a named entry instead of a generated
   * one.
   */
  private static void registerUnsupported(String name, int id) {
    CipherSuite s = new CipherSuite(name, id);
    if (idMap.put(id, s) != null)
      throw new RuntimeException(messages[9] + id + messages[10] + name); 
  }
  
  static {
    // Both maps must exist before the first register call.
    idMap = new HashMap<>();
    nameMap = new HashMap<>();
    // Id 0 is registered here but disabled, so it goes only into idMap; NULL_SUITE below depends
    // on that entry.
    register(decodeString(decodeChars("")), 0, 1, KX_NULL, CIPHER_NULL, false, false);
    register(decodeString(decodeChars("")), 4, 950, KX_RSA, RC4_128, true, false);
    register(decodeString(decodeChars("")), 5, 940, KX_RSA, RC4_128, true, false);
    register(decodeString(decodeChars("")), 47, 830, KX_RSA, AES_128, true, true);
    register(decodeString(decodeChars("")), 53, 828, KX_RSA, AES_256, true, true);
    register(decodeString(decodeChars("")), 51, 825, KX_DHE_DSS, AES_128, true, true);
    register(decodeString(decodeChars("")), 57, 823, KX_DHE_DSS, AES_256, true, true);
    register(decodeString(decodeChars("")), 50, 820, KX_DHE_RSA, AES_128, true, true);
    register(decodeString(decodeChars("")), 56, 818, KX_DHE_RSA, AES_256, true, true);
    register(decodeString(decodeChars("")), 10, 650, KX_RSA, TRIPLE_DES, true, true);
    // Ids above 255 still fit the two-byte range forId builds: 65279 is 0xFE, 0xFF and 65278 is
    // 0xFE, 0xFE.
    register(decodeString(decodeChars("")), 65279, 645, KX_RSA, TRIPLE_DES, true, true);
    register(decodeString(decodeChars("")), 22, 640, KX_DHE_DSS, TRIPLE_DES, true, true);
    register(decodeString(decodeChars("")), 19, 630, KX_DHE_RSA, TRIPLE_DES, true, true);
    register(decodeString(decodeChars("")), 102, 600, KX_DHE_RSA, RC4_128, true, false);
    register(decodeString(decodeChars("")), 9, 550, KX_RSA, DES_CBC, true, false);
    register(decodeString(decodeChars("")), 65278, 545, KX_RSA, DES_CBC, true, false);
    register(decodeString(decodeChars("")), 21, 540, KX_DHE_DSS, DES_CBC, true, false);
    register(decodeString(decodeChars("")), 18, 530, KX_DHE_RSA, DES_CBC, true, false);
    register(decodeString(decodeChars("")), 3, 350, KX_RSA_EXPORT, RC4_40, true, false);
    register(decodeString(decodeChars("")), 8, 340, KX_RSA_EXPORT, DES40, true, false);
    register(decodeString(decodeChars("")), 6, 337, KX_RSA_EXPORT, RC2_40, true, false);
    register(decodeString(decodeChars("")), 20, 335, KX_DHE_DSS, DES40, true, false);
    register(decodeString(decodeChars("")), 17, 330, KX_DHE_RSA, DES40, true, false);
    register(decodeString(decodeChars("")), 32, 100, KX_KRB5, RC4_128, true, false);
    register(decodeString(decodeChars("")), 36, 90, KX_KRB5, RC4_128, true, false);
    register(decodeString(decodeChars("")), 31, 80, KX_KRB5, TRIPLE_DES, true, false);
    register(decodeString(decodeChars("")), 35, 75, KX_KRB5, TRIPLE_DES, true, false);
    register(decodeString(decodeChars("")), 30, 70, KX_KRB5, DES_CBC, true, false);
    register(decodeString(decodeChars("")), 34, 65, KX_KRB5, DES_CBC, true, false);
    register(decodeString(decodeChars("")), 40, 60, KX_KRB5_EXPORT, RC4_40, true, false);
    register(decodeString(decodeChars("")), 43, 50, KX_KRB5_EXPORT, RC4_40, true, false);
    register(decodeString(decodeChars("")), 38, 40, KX_KRB5_EXPORT, DES40, true, false);
    register(decodeString(decodeChars("")), 41, 30, KX_KRB5_EXPORT, DES40, true, false);
    register(decodeString(decodeChars("")), 1, 250, KX_RSA, CIPHER_NULL, true, false);
    register(decodeString(decodeChars("")), 2, 240, KX_RSA, CIPHER_NULL, true, false);
    register(decodeString(decodeChars("")), 52, 190, KX_FORTEZZA, AES_128, true, true);
    register(decodeString(decodeChars("")), 58, 185, KX_FORTEZZA, AES_256, true, true);
    register(decodeString(decodeChars("")), 24, 182, KX_FORTEZZA, RC4_128, true, false);
    register(decodeString(decodeChars("")), 27, 180, KX_FORTEZZA, TRIPLE_DES, true, true);
    register(decodeString(decodeChars("")), 26, 150, KX_FORTEZZA, DES_CBC, true, false);
    register(decodeString(decodeChars("")), 23, 130, KX_FORTEZZA, RC4_40, true, false);
    register(decodeString(decodeChars("")), 25, 120, KX_FORTEZZA, DES40, true, false);
    registerUnsupported(decodeString(decodeChars("")), 7);
    registerUnsupported(decodeString(decodeChars("")), 11);
    registerUnsupported(decodeString(decodeChars("")), 12);
    registerUnsupported(decodeString(decodeChars("")), 13);
    registerUnsupported(decodeString(decodeChars("")), 14);
    registerUnsupported(decodeString(decodeChars("")), 15);
    registerUnsupported(decodeString(decodeChars("")), 16);
    registerUnsupported(decodeString(decodeChars("")), 28);
    registerUnsupported(decodeString(decodeChars("")), 29);
    registerUnsupported(decodeString(decodeChars("")), 98);
    registerUnsupported(decodeString(decodeChars("")), 99);
    registerUnsupported(decodeString(decodeChars("")), 100);
    registerUnsupported(decodeString(decodeChars("")), 101);
    registerUnsupported(decodeString(decodeChars("")), 65504);
    registerUnsupported(decodeString(decodeChars("")), 65505);
    registerUnsupported(decodeString(decodeChars("")), 33);
    registerUnsupported(decodeString(decodeChars("")), 37);
    registerUnsupported(decodeString(decodeChars("")), 39);
    registerUnsupported(decodeString(decodeChars("")), 42);
    // Uses the id 0 suite registered above, not a generated placeholder, because forId finds it in
    // idMap.
    NULL_SUITE = forId(0, 0);
  }
  
  // First decoding step: a single-character string has its only char XORed with 0x38
  private static char[] decodeChars(String s) {
    char[] chars = s.toCharArray();
    if (chars.length == 1)
      chars[0] = (char)(chars[0] ^ 0x38); 
    return chars;
  }
  
  // Second decoding step: XOR every char with a repeating five-value key
  private static String decodeString(char[] chars) {
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 117;
          break;
        case 1:
          key = 121;
          break;
        case 2:
          key = 96;
          break;
        case 3:
          key = 35;
          break;
        default:
          key = 56;
          break;
      } 
      chars[i] = (char)(chars[i] ^ key);
    } 
    // Interning lets equal decoded strings share one instance.
    return (new String(chars)).intern();
  }
}
