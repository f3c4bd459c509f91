/*
 * Wraps a Gson TypeAdapter so that JSON null reads as Java null and Java null writes as JSON null;
 * the delegate sees only non-null values.
 */
package value.primitive;

import java.io.IOException;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

final class NullSafeAdapter extends TypeAdapter
{
    final TypeAdapter delegate;

    NullSafeAdapter( final TypeAdapter delegate )
    {
        this.delegate = delegate;
    }

    @Override public final Object read( final JsonReader reader ) throws IOException
    {
        if( reader.peek() == JsonToken.NULL )
        {
            // The null token must be consumed, or the reader would still sit on it for the next
            // read.
            reader.nextNull();
            return null;
        }
        return delegate.read( reader );
    }

    @Override public final void write( final JsonWriter writer, final Object value) throws IOException
    {
        if( null == value )
        {
            writer.nullValue();
        }
        else
        {
            delegate.write( writer, value );
        }
    }
}
