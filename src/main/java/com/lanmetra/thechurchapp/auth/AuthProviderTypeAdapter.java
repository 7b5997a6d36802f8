/*
 * Gson adapter that reads an AuthProvider whose concrete class depends on its "auth_handler"
 * value. AuthManager.loadProviders registers its factory when parsing the provider list.
 */
package com.lanmetra.thechurchapp.auth;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.lanmetra.util.StringUtils;

import java.io.IOException;

public final class AuthProviderTypeAdapter extends TypeAdapter<AuthProvider> {

    private final Gson gson;

    public static final TypeAdapterFactory factory = new TypeAdapterFactory() {
	@SuppressWarnings("unchecked")
	// we use a runtime check to make sure the 'T's equal
	@Override
	public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
	    Class<?> rawType = type.getRawType();
	    // Handles AuthProvider and any subclass. Returning null lets Gson pick another adapter for
	    // other types.
	    if (!AuthProvider.class.isAssignableFrom(rawType)) {
		return null;
	    }

	    return (TypeAdapter<T>) new AuthProviderTypeAdapter(gson, type);
	}
    };

    public AuthProviderTypeAdapter(Gson gson, TypeToken<?> type) {
	this.gson = gson;
    }

    private AuthProvider createProvider(String authHandler) {
	if (authHandler == null) {
	    return null;
	}
	else if (authHandler.equals("google_sdk")) {
	    return new GoogleAuthProvider();
	}
	else {
	    return new AuthProvider();
	}
    }

    @Override
    public void write(JsonWriter out, AuthProvider value) {
	return;
    }

    @Override
    public AuthProvider read(JsonReader reader) throws IOException {
	if (reader.peek() == JsonToken.NULL) {
	    reader.nextNull();
	    return null;
	}

	// The object is read whole first, so auth_handler can be checked before the target class is
	// known.
	JsonObject jsonObject = gson.getAdapter(JsonObject.class).read(reader);
	String authHandler = StringUtils.getString(jsonObject, "auth_handler");
	AuthProvider provider = createProvider(authHandler);
	// An entry without auth_handler becomes a null list element, which AuthManager's lookups skip.
	if (provider == null) {
	    return null;
	}
	else {
	    // The new instance only picks the class and its Gson setup; fromJson builds a fresh object
	    // of that class from the JSON.
	    Gson gson = provider.buildGson().create();
	    return gson.fromJson(jsonObject, provider.getClass());
	}
    }
}
