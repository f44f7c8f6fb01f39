package interceptors;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;

import app.util2.PercentCodec;

import bf.e_2;
import bf.h_2;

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

import qe.d0_2;
import qe.g0_2;
import qe.h0_2;
import qe.w_2;
import qe.x_2;

import ue.f_2;

import v1.u_2;

import z1.a0_2;

/**
 * Signs each request with OAuth 1.0 and passes it on with an Authorization header added.
 */
public final class OAuthInterceptor implements x_2 {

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
    public h0_2 a(a chain) throws IOException {
        String signature;
        d0_2 request = ((f_2) chain).e;

        // Each request gets a fresh nonce from 32 random bytes.
        byte[] nonceBytes = new byte[32];
        random.nextBytes(nonceBytes);

        // Stripping non-word characters leaves a nonce that needs no percent-encoding; its length
        // can vary.
        String nonce = h_2.n(nonceBytes)
                .a()
                .replaceAll("\\W", "");

        // OAuth timestamps are whole seconds since the epoch, not milliseconds.
        String timestamp = Long.toString(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));

        String consumerKeyEncoded = PercentCodec.encode(consumerKey);
        String tokenEncoded = token == null ? null : PercentCodec.encode(token);

        // Signing key: the percent-encoded consumer secret and token secret joined with "&"
        u_2 secrets = u_2.l0(new String[]{consumerSecret, tokenSecret});
        // Each secret goes through PercentEncoder, so a null or empty token secret becomes "".
        a0_2 encodedSecrets = new a0_2<>(secrets.b, PercentEncoder.INSTANCE);
        List<Object> secretParts = new ArrayList<>();
        while (encodedSecrets.hasNext()) {
            secretParts.add(encodedSecrets.next());
        }
        int secretCount = secretParts.size();
        // Guards the array allocation; the limit is Integer.MAX_VALUE minus 8.
        if (secretCount >= 2147483639L) {
            throw new IllegalArgumentException("Stream size exceeds max array size");
        }
        String[] secretArray = new String[secretCount];
        System.arraycopy(secretParts.toArray(), 0, secretArray, 0, secretCount);
        String signingKey = TextUtils.join("&", secretArray);

        String callbackUrlEncoded = callbackUrl == null ? null : PercentCodec.encode(callbackUrl.toString());
        String verifierEncoded = verifier == null ? null : PercentCodec.encode(verifier);

        switch (signatureMethod) {
            case PLAINTEXT: {
                // PLAINTEXT sends the signing key itself as the signature and builds no base
                // string.
                signature = signingKey;
                break;
            }
            case HMAC_SHA1: {
                // The TreeMap keeps parameters sorted by encoded name, as the base string
                // requires. A repeated name keeps only the last value put, so a query or body
                // parameter with an oauth_ name replaces the one set here.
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

                w_2 u = request.a_4;
                // The query list holds names and values alternately, so it has size / 2 pairs; a
                // null list means no query.
                for (int j = 0; j < (u.g != null ? u.g.size() / 2 : 0); ++j) {
                    List<String> list = u.g;
                    if (list == null) throw new IndexOutOfBoundsException();
                    String name = PercentCodec.encode(list.get(j * 2));
                    list = u.g;
                    if (list == null) throw new IndexOutOfBoundsException();
                    String value = PercentCodec.encode(list.get((j * 2) + 1));
                    params.put(name, value);
                }

                g0_2 body = request.d;
                // The body is written into a separate buffer, so parsing it consumes only that
                // copy.
                e_2 bodySource = new e_2();
                if (body != null) {
                    body.e(bodySource);
                }
                // Body parameters are added as they stand, without encoding, so the body must
                // already be form-encoded.
                while (!bodySource.v()) {
                    long nameEnd = bodySource.Y((byte) '=');
                    if (nameEnd == -1) {
                        // Any body segment without '=' fails the request, so a body that is not
                        // form data cannot be signed.
                        throw new IllegalStateException("Key with no value: " + bodySource.I());
                    }

                    String name = bodySource.N(nameEnd);
                    bodySource.b(1);

                    long valueEnd = bodySource.Y((byte) '&');
                    // The last pair has no trailing '&', so its value runs to the end of the
                    // buffer.
                    String value = valueEnd == -1 ? bodySource.I() : bodySource.N(valueEnd);
                    if (valueEnd != -1) {
                        bodySource.b(1);
                    }
                    params.put(name, value);
                }

                // Base string is METHOD&URL&PARAMS, with URL and each name, value and separator
                // encoded again; e.g. a=1 and b=2 give "...&a%3D1%26b%3D2".
                e_2 baseStringBuilder = new e_2();
                baseStringBuilder.k0(request.b);
                baseStringBuilder.f0('&');
                // The URL enters the base string without its query
                w_2.a urlBuilder = request.a_4.m();
                urlBuilder.g = null;
                baseStringBuilder.k0(PercentCodec.encode(urlBuilder.d().i));
                baseStringBuilder.f0('&');
                boolean first = true;
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    if (first) {
                        first = false;
                    } else {
                        baseStringBuilder.k0(PercentCodec.encode("&"));
                    }
                    baseStringBuilder.k0(PercentCodec.encode(entry.getKey()));
                    baseStringBuilder.k0(PercentCodec.encode("="));
                    baseStringBuilder.k0(PercentCodec.encode(entry.getValue()));
                }

                byte[] baseString = baseStringBuilder.z();

                SecretKeySpec signingKeySpec = new SecretKeySpec(signingKey.getBytes(), signatureMethod.algorithm);

                Mac mac;
                try {
                    mac = Mac.getInstance(signatureMethod.algorithm);
                    mac.init(signingKeySpec);
                } catch (NoSuchAlgorithmException | InvalidKeyException e) {
                    throw new IllegalStateException(e);
                }
                signature = h_2.n(mac.doFinal(baseString))
                        .a();
                break;
            }
            default: {
                throw new IllegalStateException();
            }
        }
        // Header order is fixed here and is not the sorted order. An absent token, callback or
        // verifier appears as a null entry.
        u_2 headerPairs = u_2.l0(new Pair[]{
                Pair.create("oauth_consumer_key", consumerKeyEncoded),
                Pair.create("oauth_nonce", nonce),
                Pair.create("oauth_signature", PercentCodec.encode(signature)),
                Pair.create("oauth_signature_method", signatureMethod.signatureName),
                Pair.create("oauth_timestamp", timestamp),
                tokenEncoded == null ? null : Pair.create("oauth_token", tokenEncoded),
                Pair.create("oauth_version", "1.0"),
                callbackUrlEncoded == null ? null : Pair.create("oauth_callback", callbackUrlEncoded),
                verifierEncoded == null ? null : Pair.create("oauth_verifier", verifierEncoded)
        }).z0();
        a0_2 headerAttributes = new a0_2<>(headerPairs.b, PairAttributeFormatter.INSTANCE);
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
        // Gives e.g. OAuth oauth_consumer_key="k", oauth_nonce="n", ... joined by comma and space.
        String headerValue = "OAuth " + TextUtils.join(", ", attributeArray);

        d0_2.a requestBuilder = new d0_2.a(request);
        requestBuilder.c.a("Authorization", headerValue);
        return ((f_2) chain).b(requestBuilder.a(), ((f_2) chain).b, ((f_2) chain).c);
    }
}
