/*
 * Wraps the adapter that Gson would otherwise pick for each type. On reading, it parses the whole
 * value into a tree, then gives that adapter either the object under "data" or the tree itself.
 * getDelegateAdapter skips this factory, so the wrapped adapter never calls back into it. The
 * factory answers for every type, so nested objects that have an object member data are unwrapped
 * too.
 */
package nl.cz.cordova.alm.rest;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Reads a response that wraps its item in an object member "data" from that member, and any
 * other JSON as it is. Writes as Gson's own adapter does.
 */
public class ItemTypeAdapterFactory implements TypeAdapterFactory {

    @Override
    public <T> TypeAdapter<T> create(Gson gson, final TypeToken<T> type) {
        final TypeAdapter<T> delegate = gson.getDelegateAdapter(this, type);
        final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);

        // nullSafe makes a JSON null read as null, and a null value write as null, without
        // reaching the inner adapter.
        return new TypeAdapter<T>() {
            @Override
            public void write(JsonWriter out, T value) throws IOException {
                delegate.write(out, value);
            }

            @Override
            public T read(JsonReader in) throws IOException {
                JsonElement jsonElement = elementAdapter.read(in);
                if (jsonElement.isJsonObject()) {
                    JsonObject jsonObject = jsonElement.getAsJsonObject();
                    // Only an object-valued data member is unwrapped. {"data":{"Id":3}} reads as
                    // {"Id":3}, while {"data":3} or {"data":null} are read as the outer object.
                    if (jsonObject.has("data") && jsonObject.get("data").isJsonObject()) {
                        jsonElement = jsonObject.get("data");
                    }
                }
                return delegate.fromJsonTree(jsonElement);
            }
        }.nullSafe();
    }
}
