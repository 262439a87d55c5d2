/*
 * Parses Rows batches from text and writes them back as text, checking how a MarshalListener and a
 * registered batch iterator change the output. A listener that returns true writes the batch
 * through the StreamingSink it receives, and the expected text shows that nothing else is written
 * for the rows. A batch iterator registered for Row adds its entries after the batch's own rows.
 * Giving a listener to a JavaClassSink is expected to throw UnsupportedOperationException.
 */
package biz.c24.io.api.presentation;

import static org.junit.Assert.assertEquals;

import biz.c24.io.api.C24;
import biz.c24.io.api.C24.Format;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.presentation.TextTestModel.Row;
import biz.c24.io.api.presentation.TextTestModel.Rows;

import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.util.Arrays;

import org.junit.Test;

/**
 * Writes text through C24's fluent API with a {@link MarshalListener}.
 */
public class TextualSinkTest {

    @Test
    public void marshalListenerWritesTheBatchItself() throws Exception {
        Rows rows = C24.parse(Rows.class).as(Format.TEXT).from("a,1\nb,2\n");
        MarshalListener reversed = new MarshalListener() {
            public boolean marshal(ComplexDataObject batch, StreamingSink output) throws Exception {
                output.writeText("# rows\n", false);
                // The loop tests i before decrementing it, so with 2 rows it visits index 1 and
                // then 0, writing b,2 before a,1.
                for (int i = batch.getElementCount("row"); i-- > 0;) {
                    output.marshal((ComplexDataObject) batch.getElement("row", i));
                }
                // After returning true, the header and reversed rows are the whole output, as the
                // expected string shows.
                return true;
            }
        };

        assertEquals("# rows\nb,2\na,1\n", C24.write(rows).as(Format.TEXT).with(reversed).toStr());
    }

    @Test
    public void registeredBatchIteratorSuppliesMoreEntries() throws Exception {
        Rows more = C24.parse(Rows.class).as(Format.TEXT).from("b,2\nc,3\n");
        Rows rows = C24.parse(Rows.class).as(Format.TEXT).from("a,1\n");
        StringWriter out = new StringWriter();
        TextualSink sink = new TextualSink(out);
        // The iterator yields the b and c rows of the other batch, and they are written after a,1,
        // the only row of the batch being written.
        sink.registerBatchIterator(Row.class, Arrays.asList(more.getElements("row")).iterator());

        C24.write(rows).to(sink);

        assertEquals("a,1\nb,2\nc,3\n", out.toString());
    }

    @Test(expected = UnsupportedOperationException.class)
    public void listenerNeedsAStreamingSink() throws Exception {
        Rows rows = C24.parse(Rows.class).as(Format.TEXT).from("a,1\n");
        JavaClassSink sink = new JavaClassSink(new ByteArrayOutputStream());

        // A lambda serves as the MarshalListener, and the test expects the write to this
        // non-streaming sink to throw UnsupportedOperationException.
        C24.write(rows).with((batch, output) -> false).to(sink);
    }
}
