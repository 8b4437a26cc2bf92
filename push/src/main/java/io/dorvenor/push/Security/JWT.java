/*
 * Builds an HS256-signed token carrying the application id and a "push" type claim, prefixed with
 * "bearer ".
 */
package io.dorvenor.push.Security;

import com.auth0.jwt.Algorithm;
import com.auth0.jwt.JWTSigner;

import io.dorvenor.push.Constants;

import java.util.Map;
import java.util.TreeMap;

public class JWT {
    public static String generateJWT() {
        // The secret's bytes come from the platform default charset.
        byte[] secret = Constants.JWT_APPLICATION_SECRET.getBytes();
        final Map<String, Object> claims = new TreeMap<String, Object>();
        claims.put("aid", Constants.JWT_APPLICATION_ID);
        claims.put("typ", "push");

        JWTSigner.Options options = new JWTSigner.Options();
        options.setAlgorithm(Algorithm.HS256);

        return "bearer " + new JWTSigner(secret).sign(claims, options);
    }
}
