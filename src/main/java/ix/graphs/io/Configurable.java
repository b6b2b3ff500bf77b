/*
 * Contract for parts whose state round-trips through a JSON element.
 */
package ix.graphs.io;

import com.google.gson.JsonElement;

import java.io.IOException;

public interface Configurable {
	public JsonElement save();

	public void load(JsonElement json) throws IOException;
}
