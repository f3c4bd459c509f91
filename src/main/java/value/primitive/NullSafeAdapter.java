package value.primitive;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.UnknownHostException;

import stream.MalformedValueException;
import stream.ValueReader;
import stream.ValueWriter;

final class NullSafeAdapter extends TypeAdapter
{
    final TypeAdapter delegate;

    NullSafeAdapter( final TypeAdapter delegate )
    {
        this.delegate = delegate;
    }

    @Override public final Object read( final ValueReader reader ) throws MalformedURLException, UnknownHostException, MalformedValueException
    {
        // 9 is the null token
        if( reader.peek() == 9 )
        {
            reader.nextNull();
            return null;
        }
        return delegate.read( reader );
    }

    @Override public final void write( final ValueWriter writer, final Object value) throws IOException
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
