/*
 * Checks in-app purchase responses. generateNonce records a random value in a static set, and
 * verifyPurchase later parses a signed JSON response, requires that response's nonce to be in the
 * set, and turns each order into a VerifiedPurchase. When a signature is supplied, it is checked
 * with SHA1withRSA against an embedded X.509 RSA public key before any parsing, and a mismatch
 * rejects the whole response. With no signature, orders are still parsed but purchased ones are
 * dropped. The nonce is removed only after every order parses.
 */
package velnerel.game.Taxi.GG;

import android.text.TextUtils;
import android.util.Log;

import com.android.vending.licensing.util.Base64;
import com.android.vending.licensing.util.Base64DecoderException;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingSecurity {
    private static final String TAG = "BillingService";
    
    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    /**
     * One parsed order; notificationId and developerPayload stay null when the order lacks them,
     * and orderId is "" when absent.
     */
    public static class VerifiedPurchase {
        public C.PurchaseState purchaseState;
        public String notificationId;
        public String productId;
        public String orderId;
        public long purchaseTime;
        public String developerPayload;
        
        public VerifiedPurchase(C.PurchaseState purchaseState, String notificationId, String productId,
                String orderId, long purchaseTime, String developerPayload){
            this.purchaseState = purchaseState;
            this.notificationId = notificationId;
            this.productId = productId;
            this.orderId = orderId;
            this.purchaseTime = purchaseTime;
            this.developerPayload = developerPayload;
        }

		/**
		 * Calls equals on purchaseState, so an instance built with a null state throws here.
		 */
		public boolean isPurchased() {
			return purchaseState.equals(C.PurchaseState.PURCHASED);
		}
    }
    
    // Generates a nonce (a random number used once).
    public static long generateNonce() {
        // Each value is stored before it is returned, so verifyPurchase accepts only responses
        // that echo one of these values; the set only shrinks through removeNonce.
        long nonce = RANDOM.nextLong();
        Log.i(TAG, "Nonce generateD: " + nonce);
        sKnownNonces.add(nonce);
        return nonce;
    }

    /**
     * Decodes Base64 to X.509 key bytes and builds an RSA key; a missing RSA provider throws
     * RuntimeException, a malformed key throws IllegalArgumentException, and bad Base64 returns
     * null.
     */
    public static PublicKey generatePublicKey(String encodedPublicKey) {
        try {
            byte[] decodedKey = Base64.decode(encodedPublicKey);
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM); 
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {

            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            Log.e(TAG, "Invalid key specification.");
            throw new IllegalArgumentException(e);
        } catch (Base64DecoderException e) {
        	Log.e(TAG, "Base64DecoderException.", e);
            return null;
        }
    }
    
    public static boolean isNonceKnown(long nonce) {
        return sKnownNonces.contains(nonce);
    }
    
    public static void removeNonce(long nonce) {
        sKnownNonces.remove(nonce);
    }
    
    /**
     * Returns true only when the decoded signature matches the data; every caught exception is
     * logged and yields false.
     */
    public static boolean verify(PublicKey publicKey, String signedData, String signature) {
        boolean result = false;
        Log.i(TAG, "signature: " + signature);
        try {
            Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
            sig.initVerify(publicKey);
            // Uses the default charset, so these bytes must equal exactly what was signed;
            // reformatting the JSON first makes verification fail.
            sig.update(signedData.getBytes());
            if (!sig.verify(Base64.decode(signature))) {
                Log.e(TAG, "Signature verification failed.");
                return false;
            }
            result = true;
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "NoSuchAlgorithmException.");
        } catch (InvalidKeyException e) {
            Log.e(TAG, "Invalid key specification.");
        } catch (SignatureException e) {
            Log.e(TAG, "Signature exception.");
        } catch (Base64DecoderException e) {
            Log.e(TAG, "Base64DecoderException.", e);
        }
        return result;
    }

    /**
     * Returns null on null data, a signature mismatch, malformed JSON, an unknown nonce or any
     * malformed order; otherwise it returns a list, which may be empty.
     */
    public static ArrayList<VerifiedPurchase> verifyPurchase(String signedData, String signature) {
    	if (signedData == null) {
            Log.e(TAG, "data is null");
            return null;
        }
        Log.i(TAG, "signedData: " + signedData);
        boolean verified = false;
        // A null or empty signature skips the check and leaves verified false, which later drops
        // every PURCHASED order.
        if (!TextUtils.isEmpty(signature)) {
        	String KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA0xwzqrP+FWzNN1qEj+VFZj7biuSDzJl58TTXLZmboSaQXCz8uQ6QHKfdClIMqcuUzr+iEK8PZVMOFPlcwt4BBXbije/D6ULgHeyIoq/Wm4UttU2zTHdEhAC+c/tP/yXesv8Kp5G2pWaUZOSqiMXV4SCfACjHPxWzCH6q2kPNPnDYOp8U1BGmMokh12PL3G7yd1efEXv9Om1QwvStkE7z/q+y3ixGdj0yuCYEELl1yTIMVp982M2JX2YN6utB6H9xHhjBLRZWw4oQbeLdSOIZ/zXcnLVE02hCaC40n0ucUD+C03DAC2+J4XN3Ii9baaN3VNql9RePiWr1C04LhNg1LwIDAQAB";
            PublicKey key = generatePublicKey(KEY);
            verified = verify(key, signedData, signature);
            if (!verified) {
                Log.w(TAG, "signature does not match data.");
                return null;
            }
        }
        
        JSONObject jObject;
        long nonce;
        JSONArray jOrderArray;
        int numOrders;
        try {
            jObject = new JSONObject(signedData);

            // optLong gives 0 when "nonce" is missing, so such a response passes only if 0 is a
            // known nonce.
            nonce = jObject.optLong("nonce");
            jOrderArray = jObject.optJSONArray("orders");
            // With no "orders" array the loop runs zero times, yet the nonce is still consumed and
            // an empty list returned.
            numOrders = jOrderArray == null ? 0 : jOrderArray.length();
        } catch (JSONException e) {
            return null;
        }
        if (!isNonceKnown(nonce)) {
            Log.w(TAG, "Nonce not found: " + nonce);
            return null;
        }
        ArrayList<VerifiedPurchase> purchases = new ArrayList<VerifiedPurchase>();
        try {
            for (int i = 0; i < numOrders; i++) {
                JSONObject jElement = jOrderArray.getJSONObject(i);
                // The getX calls throw JSONException for a missing field, which rejects the whole
                // batch and leaves the nonce in the set.
                int response = jElement.getInt("purchaseState");
                C.PurchaseState purchaseState = C.PurchaseState.valueOf(response);
                String productId = jElement.getString("productId");
                // The value is discarded; the read only makes an order without packageName fail
                // the batch.
                jElement.getString("packageName");
                long purchaseTime = jElement.getLong("purchaseTime");
                String orderId = jElement.optString("orderId", "");
                String notifyId = null;
                if (jElement.has("notificationId")) {
                    notifyId = jElement.getString("notificationId");
                }
                String developerPayload = jElement.optString("developerPayload", null);

                // Purchased items are only accepted when the signature was verified.
				if (purchaseState == C.PurchaseState.PURCHASED && !verified)
				{
					continue;
				}

                VerifiedPurchase purchase =
					new VerifiedPurchase(purchaseState, 
						notifyId, 
						productId, 
						orderId, 
						purchaseTime, 
						developerPayload);
                purchases.add(purchase);
            }
            // Removing the nonce only after all orders parse means replaying the same response
            // fails the nonce check.
            removeNonce(nonce);
        } catch (JSONException e) {
            Log.e(TAG, "JSON exception: ", e);
            return null;
        }
        return purchases;
    }

    
    /**
     * Static and in memory only, so recorded nonces do not survive a process restart.
     */
    private static HashSet<Long> sKnownNonces = new HashSet<Long>();
    
    private static final SecureRandom RANDOM = new SecureRandom();
}
