/*
 * Signs every outgoing request with OAuth 1.0 credentials and adds the result as an Authorization
 * header before passing the request on. intercept makes a fresh nonce and timestamp and
 * percent-encodes the credentials. It then either uses the joined secrets as the signature
 * (PLAINTEXT) or computes an HMAC-SHA1 over a base string built from the method, the URL without
 * its query and a sorted set of oauth, query and form-body parameters. PercentEncoder encodes the
 * secrets and PairAttributeFormatter renders each header attribute. The fields are fixed at
 * construction, so one instance signs every request with the same credentials.
 */
package interceptors;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;

import app.util2.PercentCodec;

import okio.Buffer;
import okio.ByteString;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;


import com.annimon.stream.Stream;

import com.annimon.stream.operator.ObjMap;

public final class OAuthInterceptor implements Interceptor {

    /**
     * Pairs the name sent in oauth_signature_method with the JCA Mac algorithm name. PLAINTEXT has
     * no algorithm because its signature is the signing key itself, so no Mac is ever created for
     * it.
     */
    public enum SignatureMethod {
        HMAC_SHA1("HMAC-SHA1", "HmacSHA1"),
        PLAINTEXT("PLAINTEXT", null);

        public final String signatureName;
        public final String algorithm;

        SignatureMethod(String signatureName, String algorithm) {
            this.signatureName = signatureName;
            this.algorithm = algorithm;
        }
    }

    public final String consumerKey;
    public final String consumerSecret;
    public final String token;
    public final String tokenSecret;
    public final Uri callbackUrl;
    public final String verifier;
    /**
     * Source of nonce bytes; each request draws 32 fresh bytes from it.
     */
    public final Random random;
    public final SignatureMethod signatureMethod;

    public OAuthInterceptor(String consumerKey, String consumerSecret, String token,
                            String tokenSecret, Uri callbackUrl, String verifier,
                            SignatureMethod signatureMethod, Random random) {
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
        this.token = token;
        this.tokenSecret = tokenSecret;
        this.callbackUrl = callbackUrl;
        this.verifier = verifier;
        this.random = random;
        this.signatureMethod = signatureMethod;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        String signature;
        Request request = chain.request();

        byte[] nonceBytes = new byte[32];
        random.nextBytes(nonceBytes);

        // 32 bytes give 44 Base64 characters with one '=' of padding. Removing non-word characters
        // drops that '=' and any '+' or '/', so the nonce can go into the header without further
        // encoding.
        String nonce = ByteString.of(nonceBytes)
                .base64()
                .replaceAll("\\W", "");

        // Whole seconds since the epoch; for example 1700000123456 ms becomes "1700000123".
        String timestamp = Long.toString(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));

        String consumerKeyEncoded = PercentCodec.encode(consumerKey);
        // A null token leaves oauth_token out of both the base string and the header.
        String tokenEncoded = token == null ? null : PercentCodec.encode(token);

        // Signing key: the percent-encoded consumer secret and token secret joined with "&"
        Stream secrets = Stream.of(new String[]{consumerSecret, tokenSecret});
        // PercentEncoder maps a null or empty secret to "", so a consumer secret "ab" with no
        // token secret gives the key "ab&", with the ampersand still present.
        ObjMap encodedSecrets = new ObjMap<>(secrets.iterator(), PercentEncoder.INSTANCE);
        List<Object> secretParts = new ArrayList<>();
        while (encodedSecrets.hasNext()) {
            secretParts.add(encodedSecrets.next());
        }
        int secretCount = secretParts.size();
        if (secretCount >= 2147483639L) {
            throw new IllegalArgumentException("Stream size exceeds max array size");
        }
        String[] secretArray = new String[secretCount];
        System.arraycopy(secretParts.toArray(), 0, secretArray, 0, secretCount);
        String signingKey = TextUtils.join("&", secretArray);

        String callbackUrlEncoded = callbackUrl == null ? null : PercentCodec.encode(callbackUrl.toString());
        String verifierEncoded = verifier == null ? null : PercentCodec.encode(verifier);

        // PLAINTEXT skips all parameter collection; its signature is the signing key, which is
        // percent-encoded again when the header is built.
        switch (signatureMethod) {
            case PLAINTEXT: {
                signature = signingKey;
                break;
            }
            case HMAC_SHA1: {
                // TreeMap keeps keys in natural String order, which sets the order in the base
                // string. A later put with the same key replaces the earlier value, so a repeated
                // query name keeps only its last value, and a query or body parameter named like
                // an oauth one overrides it.
                TreeMap<String, String> params = new TreeMap<>();
                params.put("oauth_consumer_key", consumerKeyEncoded);
                params.put("oauth_nonce", nonce);
                params.put("oauth_timestamp", timestamp);
                params.put("oauth_signature_method", signatureMethod.signatureName);
                params.put("oauth_version", "1.0");
                if (tokenEncoded != null) {
                    params.put("oauth_token", tokenEncoded);
                }
                if (callbackUrlEncoded != null) {
                    params.put("oauth_callback", callbackUrlEncoded);
                }
                if (verifierEncoded != null) {
                    params.put("oauth_verifier", verifierEncoded);
                }

                HttpUrl u = request.url();
                for (int j = 0; j < u.querySize(); ++j) {
                    // queryParameterName and queryParameterValue return decoded text, so both are
                    // encoded again before going into params.
                    String name = PercentCodec.encode(u.queryParameterName(j));
                    String value = PercentCodec.encode(u.queryParameterValue(j));
                    params.put(name, value);
                }

                RequestBody body = request.body();
                Buffer bodySource = new Buffer();
                // With no body the buffer stays empty and the parsing loop below is skipped.
                if (body != null) {
                    body.writeTo(bodySource);
                }
                // Parses the body as form data: each name runs up to '=' and each value up to the
                // next '&' or the end, and both go into params as raw body text without further
                // encoding. "a=" gives a with an empty value, while "a=1&b" fails on b because b
                // has no '='.
                while (!bodySource.exhausted()) {
                    long nameEnd = bodySource.indexOf((byte) '=');
                    if (nameEnd == -1) {
                        throw new IllegalStateException("Key with no value: " + bodySource.readUtf8());
                    }

                    String name = bodySource.readUtf8(nameEnd);
                    bodySource.skip(1);

                    long valueEnd = bodySource.indexOf((byte) '&');
                    String value = valueEnd == -1 ? bodySource.readUtf8() : bodySource.readUtf8(valueEnd);
                    if (valueEnd != -1) {
                        bodySource.skip(1);
                    }
                    params.put(name, value);
                }

                // The base string is METHOD&encodedUrl&encodedParams. Keys and values in params
                // are encoded again here, together with the '=' and '&' that join them, so a pair
                // k=v adds "k%3Dv".
                Buffer baseStringBuilder = new Buffer();
                baseStringBuilder.writeUtf8(request.method());
                baseStringBuilder.writeByte('&');
                // The URL enters the base string without its query
                HttpUrl.Builder urlBuilder = request.url().newBuilder();
                // Clearing the query is needed because its parameters are already in params;
                // leaving it in would count them twice.
                urlBuilder.encodedQuery(null);
                baseStringBuilder.writeUtf8(PercentCodec.encode(urlBuilder.build().toString()));
                baseStringBuilder.writeByte('&');
                boolean first = true;
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    if (first) {
                        first = false;
                    } else {
                        baseStringBuilder.writeUtf8(PercentCodec.encode("&"));
                    }
                    baseStringBuilder.writeUtf8(PercentCodec.encode(entry.getKey()));
                    baseStringBuilder.writeUtf8(PercentCodec.encode("="));
                    baseStringBuilder.writeUtf8(PercentCodec.encode(entry.getValue()));
                }

                // readByteArray drains the buffer, giving the exact bytes the Mac signs.
                byte[] baseString = baseStringBuilder.readByteArray();

                // getBytes() uses the platform default charset for the key bytes.
                SecretKeySpec signingKeySpec = new SecretKeySpec(signingKey.getBytes(), signatureMethod.algorithm);

                Mac mac;
                try {
                    mac = Mac.getInstance(signatureMethod.algorithm);
                    mac.init(signingKeySpec);
                } catch (NoSuchAlgorithmException | InvalidKeyException e) {
                    throw new IllegalStateException(e);
                }
                // A 20-byte HMAC-SHA1 result becomes a 28-character Base64 signature.
                signature = ByteString.of(mac.doFinal(baseString))
                        .base64();
                break;
            }
            // Not reached with the two current constants; a new SignatureMethod needs its own case
            // here or every request throws.
            default: {
                throw new IllegalStateException();
            }
        }
        // withoutNulls drops the absent token, callback and verifier, so the header carries 6 to 9
        // attributes in this fixed order. The signature is percent-encoded because Base64 can
        // contain '+', '/' and '='.
        Stream headerPairs = Stream.of(new Pair[]{
                Pair.create("oauth_consumer_key", consumerKeyEncoded),
                Pair.create("oauth_nonce", nonce),
                Pair.create("oauth_signature", PercentCodec.encode(signature)),
                Pair.create("oauth_signature_method", signatureMethod.signatureName),
                Pair.create("oauth_timestamp", timestamp),
                tokenEncoded == null ? null : Pair.create("oauth_token", tokenEncoded),
                Pair.create("oauth_version", "1.0"),
                callbackUrlEncoded == null ? null : Pair.create("oauth_callback", callbackUrlEncoded),
                verifierEncoded == null ? null : Pair.create("oauth_verifier", verifierEncoded)
        }).withoutNulls();
        // Each Pair becomes name="value", using the values already encoded above.
        ObjMap headerAttributes = new ObjMap<>(headerPairs.iterator(), PairAttributeFormatter.INSTANCE);
        List<Object> attributeParts = new ArrayList<>();
        while (headerAttributes.hasNext()) {
            attributeParts.add(headerAttributes.next());
        }
        int attributeCount = attributeParts.size();
        if (attributeCount >= 2147483639L) {
            throw new IllegalArgumentException("Stream size exceeds max array size");
        }
        String[] attributeArray = new String[attributeCount];
        System.arraycopy(attributeParts.toArray(), 0, attributeArray, 0, attributeCount);
        // Gives, for example, OAuth oauth_consumer_key="k", oauth_nonce="n", and so on, with
        // attributes separated by a comma and a space.
        String headerValue = "OAuth " + TextUtils.join(", ", attributeArray);

        Request.Builder requestBuilder = request.newBuilder();
        // addHeader appends, so any Authorization header already on the request remains alongside
        // this one.
        requestBuilder.addHeader("Authorization", headerValue);
        return chain.proceed(requestBuilder.build());
    }
}
