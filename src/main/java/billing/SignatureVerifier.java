/*
 * Verifies a purchase. After rejecting missing input, it decodes the base64 X.509 public key,
 * checks the base64 signature with SHA1withRSA over the UTF-8 bytes of the signed JSON, and
 * returns the result. Any exception along the way, such as malformed base64 or key bytes, produces
 * false instead of propagating.
 */
package billing;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks a purchase's signature (SHA1withRSA over its JSON) with the app's Play licence key. The key
 * is not part of this source, so every purchase is refused.
 */
public final class SignatureVerifier {
  /** The app's base64 public key from the Play console; none is given here. */
  static final String PUBLIC_KEY = "";

  private SignatureVerifier() {}

  public static boolean verifyPurchase(String signedData, String signature) {
    if (PUBLIC_KEY.isEmpty() || signedData == null || signature == null || signature.isEmpty())
      return false;
    try {
      PublicKey key = KeyFactory.getInstance("RSA")
          .generatePublic(new X509EncodedKeySpec(Base64.decode(PUBLIC_KEY, Base64.DEFAULT)));
      Signature check = Signature.getInstance("SHA1withRSA");
      check.initVerify(key);
      check.update(signedData.getBytes(StandardCharsets.UTF_8));
      return check.verify(Base64.decode(signature, Base64.DEFAULT));
    } catch (Exception e) {
      return false;
    }
  }
}
