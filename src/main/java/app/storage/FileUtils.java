package app.storage;

import android.content.Context;
import android.text.format.Formatter;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Locale;
import java.util.UUID;

import app.Session;
import app.database.AttachedFile;
import app.database.Attachment;

/**
 * File helpers. A local attachment is kept as chunk files of CHUNK_SIZE bytes in the account's
 * fragments folder, one AttachedFile row per chunk; files handed to other apps or read back whole
 * are written to the cache folder.
 */
public class FileUtils {
    private static final int CHUNK_SIZE = 1024000;

    /**
     * Reads the whole file; an IOException is thrown on as unchecked.
     */
    public static byte[] readFile(File file) {
        try {
            return readStream(new FileInputStream(file), (int) file.length());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads size bytes from the stream and closes it.
     */
    public static byte[] readStream(InputStream input, int size) throws IOException {
        byte[] bytes = new byte[size];
        try {
            new DataInputStream(input).readFully(bytes);
        } finally {
            input.close();
        }
        return bytes;
    }

    /**
     * Writes the bytes to the cache folder under the given name and returns the file; an
     * IOException is thrown on as unchecked.
     */
    public static File saveFile(String name, byte[] bytes) {
        File file = new File(Session.getInstance().getDatabaseManager().getCachePath(), name);
        try {
            write(file, bytes);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return file;
    }

    /**
     * Writes the bytes to a new file in the fragments folder and returns its name.
     */
    public static String writeTempFile(byte[] bytes) throws IOException {
        String name = UUID.randomUUID().toString();
        write(new File(Session.getInstance().getDatabaseManager().getFragmentsPath(true), name), bytes);
        return name;
    }

    /**
     * Writes the bytes as chunk files and returns their names, LAST chunk first: saved in this
     * order, the first chunk gets the highest AttachedFile id, which Attachment.getEntries lists
     * first. No bytes give no chunks.
     */
    public static LinkedList<String> writeChunks(byte[] bytes) throws IOException {
        LinkedList<String> names = new LinkedList<>();
        for (int start = 0; start < bytes.length; start += CHUNK_SIZE) {
            names.addFirst(writeTempFile(Arrays.copyOfRange(bytes, start, Math.min(bytes.length, start + CHUNK_SIZE))));
        }
        return names;
    }

    /**
     * Rebuilds the plain file of the attachment from its chunks, in the cache folder under the
     * attachment's title; an IOException is thrown on as unchecked.
     */
    public static File joinChunks(Attachment attachment) {
        File file = new File(Session.getInstance().getDatabaseManager().getCachePath(), attachment.getTitle());
        String fragmentsPath = Session.getInstance().getDatabaseManager().getFragmentsPath(true);
        try (OutputStream output = new FileOutputStream(file)) {
            for (AttachedFile entry : attachment.getEntries()) {
                output.write(readFile(new File(fragmentsPath, entry.getName())));
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return file;
    }

    /**
     * The extension without the dot, "" when there is none: "a.b.txt" gives "txt".
     */
    public static String getExtension(String name) {
        int dot = name.lastIndexOf('.');
        return dot == -1 ? "" : name.substring(dot + 1);
    }

    /**
     * The name without its extension: "a.b.txt" gives "a.b".
     */
    public static String stripExtension(String name) {
        int dot = name.lastIndexOf('.');
        return dot == -1 ? name : name.substring(0, dot);
    }

    public static String getMimeType(File file) {
        return EncodingUtils.guessMimeType(file.getName());
    }

    /**
     * Creates an empty PNG file in the cache folder for the camera to write to, and stores its
     * path under "cached_file".
     */
    public static File createTempPngFile() throws IOException {
        File file = File.createTempFile("IMG_", ".png", new File(Session.getInstance().getDatabaseManager().getCachePath()));
        Session.getInstance().getPreferences().put("cached_file", file.getAbsolutePath());
        return file;
    }

    /**
     * A size for people to read: 1536 gives "1.5 KB".
     */
    public static String formatSize(long size) {
        if (size < 1024) {
            return size + " B";
        }
        int exponent = (int) (Math.log(size) / Math.log(1024));
        return String.format(Locale.getDefault(), "%.1f %sB", size / Math.pow(1024, exponent), "KMGTPE".charAt(exponent - 1));
    }

    /**
     * "used / total", both in the system's short size format.
     */
    public static String formatStorageStats(long used, long total, Context context) {
        return Formatter.formatShortFileSize(context, used) + " / " + Formatter.formatShortFileSize(context, total);
    }

    public static void deleteInternalFile(Context context, String name) {
        context.deleteFile(name);
    }

    private static void write(File file, byte[] bytes) throws IOException {
        try (OutputStream output = new FileOutputStream(file)) {
            output.write(bytes);
        }
    }

    /**
     * Hands the bytes to onChunk in chunks of CHUNK_SIZE bytes, numbered from 0, until all are
     * handed on or cancel() is called.
     */
    public abstract static class ChunkSplitter {
        private final byte[] bytes;
        private boolean cancelled;

        public ChunkSplitter(byte[] bytes) {
            this.bytes = bytes;
        }

        public abstract void onChunk(byte[] chunk, int chunkNumber);

        public void split() {
            for (int number = 0; !cancelled && number * CHUNK_SIZE < bytes.length; number++) {
                int start = number * CHUNK_SIZE;
                onChunk(Arrays.copyOfRange(bytes, start, Math.min(bytes.length, start + CHUNK_SIZE)), number);
            }
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }
}
