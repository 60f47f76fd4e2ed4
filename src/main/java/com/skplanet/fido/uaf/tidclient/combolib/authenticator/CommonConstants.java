/*
 * Holds the fixed identifiers shared by the FIDO UAF authenticator code: the intent action and
 * MIME type for ASM requests, numeric tags for commands, responses, protocol structures and
 * authenticator command fields, algorithm and key-format codes, and bit masks for authenticator
 * metadata. Each enum pairs a constant with its numeric wire value, exposes it through getValue,
 * and turns a number back into a constant through toEnumType. toEnumType fills a per-enum HashMap
 * on its first call and answers NONE for any number without a constant. The mask classes hold
 * plain int flags that callers combine with bitwise OR and test with AND. The only state is those
 * lazily built lookup maps.
 */
package com.skplanet.fido.uaf.tidclient.combolib.authenticator;

import java.util.HashMap;

public final class CommonConstants {

  /* Intent Related Constants */
  public static final String FIDO_INTENT_ACTION           = "org.fidoalliance.intent.FIDO_OPERATION";
  public static final String FIDO_ASM_MIME_TYPE           = "application/fido.uaf_asm+json";

  /* Authenticator Metadata Related Constants */
  public static final short AUTHENTICATOR_API_VERSION      = 1;

  /* Base64 Encode/Decode Flag */
  public static final int BASE64_FLAG                     = 11;

  // UAF Command Tag
  public static enum CommandTag {
    /**
     * NONE (-1) is the fallback toEnumType returns for unknown numbers; -1 lies outside every tag
     * block, so it never collides with a real tag.
     */
    NONE(-1),
    /**
     * The MIN/MAX pairs bound the 0x34xx command block and the 0x36xx response block; each
     * response tag is its command tag plus 0x200, e.g. REGISTER 0x3402 and its response 0x3602.
     */
    TAG_CMD_MIN(0x3400),
    TAG_CMD_MAX(0x34FF),
    TAG_CMD_RESPONSE_MIN(0x3600),
    TAG_CMD_RESPONSE_MAX(0x36FF),
    TAG_UAFV1_GETINFO_CMD(0x3401),
    TAG_UAFV1_GETINFO_CMD_RESPONSE(0x3601),
    TAG_UAFV1_REGISTER_CMD(0x3402),
    TAG_UAFV1_REGISTER_CMD_RESPONSE(0x3602),
    TAG_UAFV1_SIGN_CMD(0x3403),
    TAG_UAFV1_SIGN_CMD_RESPONSE(0x3603),
    TAG_UAFV1_DEREGISTER_CMD(0x3404),
    TAG_UAFV1_DEREGISTER_CMD_RESPONSE(0x3604),
    TAG_UAFV1_OPEN_SETTINGS_CMD(0x3406),
    TAG_UAFV1_OPEN_SETTINGS_CMD_RESPONSE(0x3606);

    /**
     * Numeric tag as carried on the wire, set once by the constructor.
     */
    private int value;

    private CommandTag(int value) {
      this.value = value;
    }

    public int getValue() {
      return value;
    }

    /**
     * Reverse lookup from tag number to constant, empty until the first toEnumType call fills it.
     */
    private static HashMap<Integer, CommandTag> valueMap = new HashMap<Integer, CommandTag>();

    /**
     * The bounds are the named GETINFO and OPEN_SETTINGS response tags rather than the MIN/MAX
     * constants, so the inclusive range is 0x3601 to 0x3606: 0x3605, which has no constant,
     * passes, while 0x3600 and 0x36FF fail.
     */
    public static boolean isCommandResponseTag(int value) {
      return (value >= TAG_UAFV1_GETINFO_CMD_RESPONSE.getValue() && value <= TAG_UAFV1_OPEN_SETTINGS_CMD_RESPONSE.getValue());
    }

    /**
     * Same inclusive test over command tags, 0x3401 to 0x3406; for example 0x3402 passes and
     * TAG_CMD_MIN 0x3400 does not.
     */
    public static boolean isCommandTag(int value) {
      return (value >= TAG_UAFV1_GETINFO_CMD.getValue() && value <= TAG_UAFV1_OPEN_SETTINGS_CMD.getValue());
    }

    /**
     * The map is loaded from values() only while it is empty, so the loop runs on the first call
     * and later calls are plain lookups. A number with no constant, such as 0x3405, yields NONE
     * rather than null, and -1 also gives NONE because NONE itself is in the map.
     */
    public static CommandTag toEnumType(int value) {
      if(valueMap.isEmpty()) {
        for(CommandTag type : CommandTag.values()) {
          valueMap.put(type.getValue(), type);
        }
      }

      CommandTag type = valueMap.get(value);

      if(type != null) {
        return type;
      } else {
        return NONE;
      }
    }
  }

  // UAF Protocol Tag
  public static enum UAFProtocolTag {
    NONE(-1),
    /**
     * TAG_MIN 0x2E00 and TAG_MAX 0x3EFF bracket the tags; entries use either the 0x2Exx or 0x3Exx
     * prefix, and the low bytes 0x01 to 0x14 are each used once across both.
     */
    TAG_MIN(0x2E00),
    TAG_UAFV1_REG_ASSERTION(0x3E01),
    TAG_UAFV1_AUTH_ASSERTION(0x3E02),
    TAG_UAFV1_KRD(0x3E03),
    TAG_UAFV1_SIGNED_DATA(0x3E04),
    TAG_ATTESTATION_CERT(0x2E05),
    TAG_SIGNATURE(0x2E06),
    TAG_ATTESTATION_BASIC_FULL(0x3E07),
    TAG_ATTESTATION_BASIC_SURROGATE(0x3E08),
    TAG_KEYID(0x2E09),
    TAG_FINAL_CHALLENGE(0x2E0A),
    TAG_AAID(0x2E0B),
    TAG_PUB_KEY(0x2E0C),
    TAG_COUNTERS(0x2E0D),
    TAG_ASSERTION_INFO(0x2E0E),
    TAG_AUTHENTICATOR_NONCE(0x2E0F),
    TAG_TRANSACTION_CONTENT_HASH(0x2E10),
    TAG_EXTENSION_1(0x3E11),
    TAG_EXTENSION_2(0x3E12),
    TAG_EXTENSION_ID(0x2E13),
    TAG_EXTENSION_DATA(0x2E14),
    TAG_MAX(0x3EFF);

    private int value;

    private UAFProtocolTag(int value) {
      this.value = value;
    }

    public int getValue() {
      return value;
    }

    /**
     * Lookup table keyed by tag number, filled by the first toEnumType call.
     */
    private static HashMap<Integer, UAFProtocolTag> valueMap = new HashMap<Integer, UAFProtocolTag>();

    /**
     * Works like CommandTag.toEnumType: the first call loads every constant, then unknown numbers
     * map to NONE; e.g. 0x3E02 gives TAG_UAFV1_AUTH_ASSERTION, while 0x2E02 gives NONE.
     */
    public static UAFProtocolTag toEnumType(int value) {
      if(valueMap.isEmpty()) {
        for(UAFProtocolTag type : UAFProtocolTag.values()) {
          valueMap.put(type.getValue(), type);
        }
      }

      UAFProtocolTag type = valueMap.get(value);

      if(type != null) {
        return type;
      } else {
        return NONE;
      }
    }
  }

  // Authenticator Command Tag
  public static enum AuthCmdTag {
    /**
     * Field tags sit in the 0x28xx or 0x38xx blocks, with each low byte from 0x01 to 0x12 used
     * once, so a number names at most one field.
     */
    NONE(-1),
    TAG_KEYHANDLE(0x2801),
    TAG_USERNAME_AND_KEYHANDLE(0x3802),
    TAG_USERVERIFY_TOKEN(0x2803),
    TAG_APPID(0x2804),
    TAG_KEYHANDLE_ACCESS_TOKEN(0x2805),
    TAG_USERNAME(0x2806),
    TAG_ATTESTATION_TYPE(0x2807),
    TAG_STATUS_CODE(0x2808),
    TAG_AUTHENTICATOR_METADATA(0x2809),
    TAG_ASSERTION_SCHEME(0x280A),
    TAG_TC_DISPLAY_PNG_CHARACTERISTICS(0x280B),
    TAG_TC_DISPLAY_CONTENT_TYPE(0x280C),
    TAG_AUTHENTICATOR_INDEX(0x280D),
    TAG_API_VERSION(0x280E),
    TAG_AUTHENTICATOR_ASSERTION(0x280F),
    TAG_TRANSACTION_CONTENT(0x2810),
    TAG_AUTHENTICATOR_INFO(0x3811),
    TAG_SUPPORTED_EXTENSION_ID(0x2812);

    private int value;

    private AuthCmdTag(int value) {
      this.value = value;
    }

    public int getValue() {
      return value;
    }

    private static HashMap<Integer, AuthCmdTag> valueMap = new HashMap<Integer, AuthCmdTag>();

    /**
     * Lazily loaded reverse lookup; for example 0x2806 returns TAG_USERNAME and 0x3806 returns
     * NONE.
     */
    public static AuthCmdTag toEnumType(int value) {
      if(valueMap.isEmpty()) {
        for(AuthCmdTag type : AuthCmdTag.values()) {
          valueMap.put(type.getValue(), type);
        }
      }

      AuthCmdTag type = valueMap.get(value);

      if(type != null) {
        return type;
      } else {
        return NONE;
      }
    }
  }

  public static enum AuthenticationAlgorithm {
    /**
     * Signature algorithm codes 1 to 6, each curve or scheme appearing once with a RAW and once
     * with a DER signature encoding.
     */
    NONE(-1),
    UAF_ALG_SIGN_SECP256R1_ECDSA_SHA256_RAW(0x0001),
    UAF_ALG_SIGN_SECP256R1_ECDSA_SHA256_DER(0x0002),
    UAF_ALG_SIGN_RSASSA_PSS_SHA256_RAW(0x0003),
    UAF_ALG_SIGN_RSASSA_PSS_SHA256_DER(0x0004),
    UAF_ALG_SIGN_SECP256K1_ECDSA_SHA256_RAW(0x0005),
    UAF_ALG_SIGN_SECP256K1_ECDSA_SHA256_DER(0x0006);

    private int value;

    private AuthenticationAlgorithm(int value) {
      this.value = value;
    }

    public int getValue() {
      return value;
    }

    /**
     * All six algorithms digest with SHA-256, so every listed case returns the same name; NONE
     * falls to the default and yields null, and a null argument throws NullPointerException at the
     * switch.
     */
    public static String getHashAlgorithm(AuthenticationAlgorithm authAlgorithm) {
      switch(authAlgorithm){
        case UAF_ALG_SIGN_SECP256R1_ECDSA_SHA256_RAW:
        case UAF_ALG_SIGN_SECP256R1_ECDSA_SHA256_DER:
        case UAF_ALG_SIGN_RSASSA_PSS_SHA256_RAW:
        case UAF_ALG_SIGN_RSASSA_PSS_SHA256_DER:
        case UAF_ALG_SIGN_SECP256K1_ECDSA_SHA256_RAW:
        case UAF_ALG_SIGN_SECP256K1_ECDSA_SHA256_DER:
          return "SHA-256";
        default:
          return null;
      }
    }

    private static HashMap<Integer, AuthenticationAlgorithm> valueMap = new HashMap<Integer, AuthenticationAlgorithm>();

    /**
     * Maps an algorithm code back to its constant, e.g. 2 to
     * UAF_ALG_SIGN_SECP256R1_ECDSA_SHA256_DER and 7 to NONE; the map is filled on the first call.
     */
    public static AuthenticationAlgorithm toEnumType(int value) {
      if(valueMap.isEmpty()) {
        for(AuthenticationAlgorithm type : AuthenticationAlgorithm.values()) {
          valueMap.put(type.getValue(), type);
        }
      }

      AuthenticationAlgorithm type = valueMap.get(value);

      if(type != null) {
        return type;
      } else {
        return NONE;
      }
    }
  }

  public static enum PubKeyRepresentationFormat {
    /**
     * Public key format codes live in the 0x01xx block, apart from the 0x00xx signature codes, so
     * the two kinds never share a number.
     */
    NONE(-1),
    UAF_ALG_KEY_ECC_X962_RAW(0x0100),
    UAF_ALG_KEY_ECC_X962_DER(0x0101),
    UAF_ALG_KEY_RSA_2048_PSS_RAW(0x0102),
    UAF_ALG_KEY_RSA_2048_PSS_DER(0x0103);

    private int value;

    private PubKeyRepresentationFormat(int value) {
      this.value = value;
    }

    public int getValue() {
      return value;
    }

    private static HashMap<Integer, PubKeyRepresentationFormat> valueMap = new HashMap<Integer, PubKeyRepresentationFormat>();

    /**
     * Same lazy reverse lookup; 0x0101 gives UAF_ALG_KEY_ECC_X962_DER, and anything outside 0x0100
     * to 0x0103 gives NONE.
     */
    public static PubKeyRepresentationFormat toEnumType(int value) {
      if(valueMap.isEmpty()) {
        for(PubKeyRepresentationFormat type : PubKeyRepresentationFormat.values()) {
          valueMap.put(type.getValue(), type);
        }
      }

      PubKeyRepresentationFormat type = valueMap.get(value);

      if(type != null) {
        return type;
      } else {
        return NONE;
      }
    }
  }

  /**
   * Each property owns one bit, so several are OR-ed into one int and each is tested with AND,
   * e.g. SECOND_FACTOR | ROAMING_AUTHENTICATOR is 0x0003.
   */
  public final class AuthenticatorTypeMask {
    /* Authenticator Configuration */
    public static final int SECOND_FACTOR                      = 0x0001;
    public static final int ROAMING_AUTHENTICATOR              = 0x0002;
    public static final int KEYHANDLES_STORED_INSIDE_AUTHENTICATOR = 0x0004;
    public static final int HAS_BUILTIN_UI_ENROLL_VERIFICATION     = 0x0008;
    public static final int HAS_BUILTIN_UI_SETTINGS                = 0x0010;
    public static final int EXPECTS_TAG_APPID_IN_COMMANDS                = 0x0020;
    public static final int HAS_AT_LEAST_ONE_USER                  = 0x0040;
  }

  /**
   * Each verification method owns one bit from 0x0001 to 0x0400; methods combine by OR, e.g.
   * fingerprint plus passcode is 0x0006.
   */
  public final class UserVerificationMask {
    /* User Verification Method Identifier */
    public static final int USER_VERIFY_PRESENCE               = 0x0001;
    public static final int USER_VERIFY_FINGERPRINT            = 0x0002;
    public static final int USER_VERIFY_PASSCODE               = 0x0004; // or PIN
    public static final int USER_VERIFY_VOICEPRINT             = 0x0008;
    public static final int USER_VERIFY_FACEPRINT              = 0x0010;
    public static final int USER_VERIFY_LOCATION               = 0x0020;
    public static final int USER_VERIFY_EYEPRINT               = 0x0040;
    public static final int USER_VERIFY_PATTERN                = 0x0080;
    public static final int USER_VERIFY_HANDPRINT              = 0x0100;
    public static final int USER_VERIFY_NONE                   = 0x0200;
    public static final int USER_VERIFY_ALL                    = 0x0400;
  }

  /**
   * This value determines whether the key is protected by hardware or software.
   */
  public final class KeyProtectionMask {
    /* Key Protection Identifier - what best describes authenticator key protection */
    public static final int KEY_PROTECTION_SOFTWARE            = 0x0001;    // Software based key protection, i.e. no secure elements of any kind used
    public static final int KEY_PROTECTION_HARDWARE            = 0x0002;    // some unspecified hardware
    public static final int KEY_PROTECTION_TEE                 = 0x0004;    // Key stored in TEE (Trusted Execution Environment)
    public static final int KEY_PROTECTION_SECURE_ELEMENT      = 0x0008;    // Secure Element (SE)
    public static final int KEY_PROTECTION_REMOTE_HANDLE       = 0x0010;    // The Authenticator does not store the UAuth private key on the device.
                                                                            // Instead, it receives a handle to a remote secure element
                                                                            // which holds a private key on its behalf.
  }

  /**
   * Matcher protection kinds as separate bits, combined with OR and tested with AND.
   */
  public final class MatcherProtection {
    /* Matcher Protection Method Identifier - what best describes matcher protection */
    public static final int MATCHER_PROTECTION_SOFTWARE        = 0x0001;
    public static final int MATCHER_PROTECTION_TEE             = 0x0002;  // Trusted Execution Environment
    public static final int MATCHER_PROTECTION_ON_CHIP         = 0x0004;
  }

  /**
   * Display kinds as bit flags; for example TEE plus hardware is 0x000C.
   */
  public final class TransactionConfirmationDisplayMask {
    /* Transaction Confirmation Display Identifier */
    public static final int TRANSACTION_CONFIRMATION_DISPLAY_ANY                = 0x0001;
    public static final int TRANSACTION_CONFIRMATION_DISPLAY_PRIVILEGED_SOFTWARE= 0x0002;
    public static final int TRANSACTION_CONFIRMATION_DISPLAY_TEE                = 0x0004;
    public static final int TRANSACTION_CONFIRMATION_DISPLAY_HARDWARE           = 0x0008;
    public static final int TRANSACTION_CONFIRMATION_DISPLAY_REMOTE             = 0x0010;
  }

  /**
   * For multiple attachment hints, OR multiple hint values together.
   */
  public final class AttachmentHintMask {
    /* Attachment Hint Identifier */
    public static final int INTERNAL             = 0x0001;
    public static final int EXTERNAL             = 0x0002;
    public static final int WIRED                = 0x0004;
    public static final int WIRELESS             = 0x0008;
    public static final int NFC                  = 0x0010;
    public static final int BLUETOOTH            = 0x0020;
    public static final int NETWORK              = 0x0040;
    public static final int READY                = 0x0080;
  }

  public final class TCDisplayContentType {
    /* TC Display Content Type Identifier */
    public static final String TEXT_PLAIN       = "text/plain";       // for text based transaction confirmation
    public static final String IMAGE_PNG        = "image/png";        // for PNG based transaction confirmation
  }

  /**
   * User Verification Result Code
   */
  public final class UserVerificationResult {
    /**
     * Sequential result codes, not bit flags: a result holds exactly one of these values, so
     * compare with equality rather than AND.
     */
    public static final int VERIFY_SUCCESS = 0;
    public static final int VERIFY_FAIL = 1;
    public static final int VERIFY_HELP = 2;
    public static final int VERIFY_ERROR = 3;
    public static final int VERIFY_ERROR_LOCK_OUT = 4;
  }
}
