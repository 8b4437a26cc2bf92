/*
 * Builds an HS256-signed JWT carrying the application id and a fixed push type, returned with a
 * bearer prefix for authorization use.
 */
package io.dorvenor.push.security;

import com.auth0.jwt.Algorithm;
import com.auth0.jwt.JWTSigner;

import io.dorvenor.push.Constants;

import java.util.Map;
import java.util.TreeMap;

public class JwtTokenFactory {

    public static String buildBearerToken() {

        // getBytes uses the platform default charset to form the HMAC key.
        final byte[] secret = Constants.JWT_APPLICATION_SECRET.getBytes();

        Map<String, Object> claims = new TreeMap<>();
        claims.put("aid", Constants.JWT_APPLICATION_ID);
        claims.put("typ", "push");

        JWTSigner.Options options = new JWTSigner.Options();
        options.setAlgorithm(Algorithm.HS256);

        return "bearer " + new JWTSigner(secret).sign(claims, options);
    }
}
