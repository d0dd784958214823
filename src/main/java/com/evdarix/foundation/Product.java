/*
 * Describes one product from a release manifest and reads its files, which live in a folder under
 * the release. The key is set separately, through setBlobIfNeeded, after the manifest is read.
 * openEncryptedInputStream wraps a file stream in XorInputStream, which XORs each byte with the
 * key byte at its file position. getStringFromEncryptedFile reads such a stream to the end into
 * text. setBlobIfNeeded must therefore run before either reader, or both fail.
 */
package com.evdarix.foundation;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A product of a release (a tile magazine or an EPUB) and its folder. Encrypted files are their
 * plain bytes XOR-ed with the UTF-8 bytes of the key (the blob); without the key they cannot be read.
 */
public class Product {

    private final String mHref;
    private final String mContentType;
    private final String mReaderName;
    private final boolean mEncrypted;
    private final boolean mNeedsBlob;
    private final File mFolder;
    /**
     * Not final: it stays null until setBlobIfNeeded stores a key, and both readers treat null or
     * empty as having no key.
     */
    private byte[] mBlob;

    public Product(String href, String contentType, String readerName, boolean encrypted, boolean needsBlob, File folder) {
        mHref = href;
        mContentType = contentType;
        mReaderName = readerName;
        mEncrypted = encrypted;
        mNeedsBlob = needsBlob;
        mFolder = folder;
    }

    public String getHref() {
        return mHref;
    }

    /**
     * @return the product folder as a file:// Uri, without a trailing slash
     */
    public Uri getUri() {
        return Uri.fromFile(mFolder);
    }

    public String getContentType() {
        return mContentType;
    }

    public String getReaderName() {
        return mReaderName;
    }

    public boolean isEncrypted() {
        return mEncrypted;
    }

    public boolean needsBlob() {
        return mNeedsBlob;
    }

    /**
     * Keeps the key when the product needs one.
     */
    public void setBlobIfNeeded(String key) {
        // A product that needs no key, or a null key, leaves any earlier key as it was; a second
        // call with a key replaces the first.
        if (mNeedsBlob && key != null)
            mBlob = Foundation.toBytes(key);
    }

    /**
     * @param src path relative to the product folder
     * @return the plain bytes of the encrypted file
     * @throws FileNotFoundException when the file is missing or the product has no key
     */
    public InputStream openEncryptedInputStream(String src) throws FileNotFoundException {
        // An empty key would make the position modulo zero in XorInputStream, so it is rejected
        // here just like a missing one.
        if (mBlob == null || mBlob.length == 0)
            throw new FileNotFoundException("No key to read " + src + " of " + mHref);
        // The stream receives the key array itself; it is not copied.
        return new XorInputStream(new FileInputStream(new File(mFolder, src)), mBlob);
    }

    /**
     * @param src path relative to the product folder
     * @return the plain text (UTF-8) of the encrypted file, or null when it cannot be read
     */
    public String getStringFromEncryptedFile(String src) {
        try {
            // openEncryptedInputStream throws FileNotFoundException, which is an IOException, so a
            // missing key or a missing file also ends in null.
            InputStream in = openEncryptedInputStream(src);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1)
                    out.write(buffer, 0, count);
                // The text is decoded only after all the bytes are in, so a multi-byte UTF-8
                // character split across two buffer reads stays whole.
                return out.toString(Foundation.ENCODING);
            } finally {
                // Closing the XorInputStream also closes the file stream it wraps.
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * XORs each byte with the key byte of its position in the file.
     */
    private static class XorInputStream extends FilterInputStream {

        private final byte[] mKey;
        /**
         * Counts the bytes read or skipped since the start, so the key index follows the file
         * offset: with a 4-byte key, byte 9 is XORed with key byte 1.
         */
        private long mPosition;

        XorInputStream(InputStream in, byte[] key) {
            super(in);
            mKey = key;
        }

        @Override
        public int read() throws IOException {
            int b = in.read();
            if (b == -1)
                return -1;
            // The & 0xFF keeps the result in 0..255, as read() requires; without it, XOR with a
            // negative key byte would give a negative int.
            return (b ^ mKey[(int) (mPosition++ % mKey.length)]) & 0xFF;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            int count = in.read(buffer, offset, length);
            // At the end of the stream the count is -1, which skips the loop and is returned as
            // is; only the bytes actually filled are decoded.
            for (int i = 0; i < count; i++)
                buffer[offset + i] ^= mKey[(int) (mPosition++ % mKey.length)];
            return count;
        }

        @Override
        public long skip(long n) throws IOException {
            // Skipped bytes still advance the position, so the next read uses the key byte of its
            // true offset.
            long skipped = in.skip(n);
            mPosition += skipped;
            return skipped;
        }

        @Override
        public boolean markSupported() {
            // Mark and reset are refused because a reset would move the file back without moving
            // the key position.
            return false;
        }
    }
}
