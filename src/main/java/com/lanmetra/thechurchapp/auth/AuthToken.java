/*
 * Keeps one provider's token fields and moves them between JSON, a string map and HTTP headers.
 * Parsing fills the existing object in place, so the same instance can be merged with several JSON
 * documents. The persisted form and the header names are both taken from the serialized field
 * names.
 */
package com.lanmetra.thechurchapp.auth;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import com.lanmetra.util.http.KeyValuePair;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AuthToken {
    @Expose
    @SerializedName("access_token")
    public String accessToken;
    @Expose
    @SerializedName("token_type")
    public String tokenType;
    @Expose
    @SerializedName("sap_token")
    public String sapToken;
    @Expose
    @SerializedName("authproviderid")
    public String authProviderId;
    @Expose
    @SerializedName("Authorization")
    public String authorization;

    public AuthToken() {
    }

    /**
     * Returns true when Gson produces an object; null or empty input gives false, and malformed
     * JSON is caught and also gives false.
     */
    public boolean loadFromJson(String json) {
        boolean result = false;
        try {
            final AuthToken token = this;

            Gson gson =
                    new GsonBuilder()
                            .registerTypeAdapter(
                                    AuthToken.class,
                                    new InstanceCreator<AuthToken>() {
                                        @Override
                                        public AuthToken createInstance(Type type) {
                                            // Returning this object makes Gson write parsed fields
                                            // into it in place, so fields that are absent from the
                                            // JSON keep their values.
                                            return token;
                                        }
                                    })
                            .create();

            AuthToken tokenUpdate = gson.fromJson(json, AuthToken.class);
            result = tokenUpdate != null;
        } catch (Exception e) {
            // parse error
        }
        return result;
    }

    public List<KeyValuePair> toHeaders() {
        List<KeyValuePair> headers = new ArrayList<KeyValuePair>();
        // Each map entry becomes one header named after the JSON key, for example "access_token"
        // or "Authorization".
        Map<String, String> map = toMap();
        if (map != null) {
            for (String key : map.keySet()) {
                headers.add(new KeyValuePair(key, map.get(key)));
            }
        }
        return headers;
    }

    public Map<String, String> toMap() {
        String json = toJson();
        final Type type = new TypeToken<HashMap<String, String>>() {
        }.getType();
        // Round-trips through JSON, so only non-null fields appear, keyed by their serialized
        // names.
        return new Gson().fromJson(json, type);
    }

    public String toJson() {
        Gson gb = new GsonBuilder().create();
        return gb.toJson(this);
    }
}
