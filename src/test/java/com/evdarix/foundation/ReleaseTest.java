/*
 * Builds a release on disk in a temporary folder: a manifest.json lists the products, and each
 * product's files sit under a folder named by its href. The release is then opened through Release
 * with a Foundation context. One test reads each product's summary page and content type and
 * checks the release path. The other writes a file XORed with a repeating key and checks that the
 * product reads it only after setBlobIfNeeded has been given that key.
 */
package com.evdarix.foundation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.net.Uri;

import com.evdarix.old.reader.summary.Summary;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class ReleaseTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * Wraps the given product JSON objects in a products array, writes them as manifest.json and
     * opens the temporary root as a file URI. The tests write their product files before calling
     * this.
     */
    private Release release(String products) throws IOException {
        write("manifest.json", ("{\"products\":[" + products + "]}").getBytes("UTF-8"));
        Foundation.FoundationContext context = Foundation.createContext(null, Foundation.toApp("1"), Foundation.toUsr("2"));
        return new Release(context, Uri.parse("file://" + mFolder.getRoot().getAbsolutePath()));
    }

    private void write(String path, byte[] data) throws IOException {
        File file = new File(mFolder.getRoot(), path);
        // Creates the parent folders so that nested paths such as mag/summary/index.html can be
        // written.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
    }

    @Test
    public void opensEveryProductOfTheManifestInItsFolder() throws IOException {
        write("mag/summary/index.html", "tile".getBytes("UTF-8"));
        write("book/summary/index.html", "epub".getBytes("UTF-8"));
        Release release = release(
                "{\"href\":\"mag\",\"content_type\":\"application/x-ml-tile\",\"reader\":\"mlreader-android\",\"encrypted\":false,\"needs_blob\":false},"
                + "{\"href\":\"book\",\"content_type\":\"application/x-ml-epub\",\"reader\":\"mlreader-android\",\"encrypted\":false,\"needs_blob\":false}");

        Product[] products = release.getManifest().getProducts();
        assertEquals("application/x-ml-tile", products[0].getContentType());
        assertEquals("tile", new Summary(products[0]).getContents().trim());
        Product book = release.getManifest().getProduct("book");
        assertEquals("application/x-ml-epub", book.getContentType());
        assertEquals("epub", new Summary(book).getContents().trim());
        // the reader gets the release folder back from "<path>?product=<href>"
        assertEquals(mFolder.getRoot().getAbsolutePath(), Uri.parse(release.getPath() + "?product=mag").getPath());
    }

    @Test
    public void encryptedFileReadsOnlyWithItsKey() throws IOException {
        byte[] plain = "<html>chapitre</html>".getBytes("UTF-8");
        byte[] key = "clé".getBytes("UTF-8");
        byte[] encrypted = new byte[plain.length];
        for (int i = 0; i < plain.length; i++)
            encrypted[i] = (byte) (plain[i] ^ key[i % key.length]);
        write("book/text/c1.html", encrypted);
        Product book = release("{\"href\":\"book\",\"content_type\":\"application/x-ml-epub\",\"encrypted\":true,\"needs_blob\":true}")
                .getManifest().getProducts()[0];

        try {
            book.openEncryptedInputStream("text/c1.html");
            fail("read without its key");
        } catch (IOException expected) {
        }
        // Without the key, the string reader returns null where the stream threw.
        assertNull(book.getStringFromEncryptedFile("text/c1.html"));

        book.setBlobIfNeeded("clé");
        InputStream in = book.openEncryptedInputStream("text/c1.html");
        byte[] read = new byte[plain.length];
        // Reading one byte and then the rest in a single call checks that both read forms stay
        // aligned with the key: byte 0 uses key byte 0, and the bulk read starts at key byte 1.
        read[0] = (byte) in.read();
        assertEquals(plain.length - 1, in.read(read, 1, plain.length - 1));
        in.close();
        assertArrayEquals(plain, read);
        assertEquals("<html>chapitre</html>", book.getStringFromEncryptedFile("text/c1.html"));
    }
}
