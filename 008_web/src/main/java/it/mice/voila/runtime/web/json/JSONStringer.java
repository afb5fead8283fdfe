package it.mice.voila.runtime.web.json;

import java.io.StringWriter;

import org.json.JSONWriter;

/**
 * A JSONStringer instance provides a <code>toString</code> method
 * for "pure JSON" results.
 */
public class JSONStringer extends JSONWriter
{

    /**
     * Make a fresh JSONStringer. It can be used to build one JSON text.
     */
    public JSONStringer()
    {
        // Output is buffered in a StringWriter so toString can hand back the whole text.
        super(new StringWriter());
    }

    /**
     * Return the JSON text. This method is used to obtain the product of the
     * JSONStringer
     * instance. It will return <code>null</code> if the construction of
     * the JSON text is not done.
     *
     * @return The JSON text.
     */
    public String toString()
    {
        // 'd' is JSONWriter's finished mode, reached once the outermost value is closed. Until
        // then this returns null, not a partial text.
        return this.mode == 'd' ? this.writer.toString() : null;
    }

}
