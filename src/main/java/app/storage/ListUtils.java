package app.storage;

import java.util.ArrayList;
import java.util.List;

import app.database.Content;
import model.FileItem;
import model.FileList;

/**
 * Titles of the item lists, and titles made unique among them. A unique-title method returns its
 * input unchanged when that title is free, else the first free one with " (n)" added, n = 1, 2, ...
 * (for a file name before its extension: "a (1).txt").
 */
public class ListUtils {

    /**
     * The display names of the items: title and extension, "a.txt".
     */
    public static ArrayList<String> getTitles(FileList items) {
        ArrayList<String> titles = new ArrayList<>();
        for (FileItem item : items) {
            titles.add(item.getDisplayName());
        }
        return titles;
    }

    /**
     * The titles of the local items (a note's or a file's title holds its extension).
     */
    public static ArrayList<String> getTitles(List<Content> items) {
        ArrayList<String> titles = new ArrayList<>();
        for (Content item : items) {
            titles.add(item.getValue());
        }
        return titles;
    }

    /**
     * Unique among the given titles.
     */
    public static String makeUnique(String title, List<String> titles) {
        String unique = title;
        for (int n = 1; titles.contains(unique); n++) {
            unique = title + " (" + n + ")";
        }
        return unique;
    }

    /**
     * A file name ("a.txt") unique among the display names of the items.
     */
    public static String makeUniqueTitle(String fileName, FileList items) {
        return uniqueFileName(fileName, getTitles(items));
    }

    /**
     * A folder title unique among the display names of the items.
     */
    public static String uniqueTitle(String title, FileList items) {
        return makeUnique(title, getTitles(items));
    }

    /**
     * A folder title unique among the local items.
     */
    public static String uniqueFolderTitle(String title, List<Content> items) {
        return makeUnique(title, getTitles(items));
    }

    /**
     * A file name ("a.txt") unique among the local items.
     */
    public static String uniqueFileTitle(String fileName, List<Content> items) {
        return uniqueFileName(fileName, getTitles(items));
    }

    /**
     * The title of a full file name, without its extension: "a (1).txt" gives "a (1)".
     */
    public static String sanitizeTitle(String fileName) {
        return FileUtils.stripExtension(fileName);
    }

    /**
     * The title a local folder gets online: its local title.
     */
    public static String remoteFolderTitle(String title, Object key) {
        return title;
    }

    /**
     * The file name a local note or file gets online: its local file name.
     */
    public static String remoteFileTitle(String fileName, Object key) {
        return fileName;
    }

    private static String uniqueFileName(String fileName, List<String> titles) {
        String title = FileUtils.stripExtension(fileName);
        String extension = fileName.substring(title.length());
        String unique = fileName;
        for (int n = 1; titles.contains(unique); n++) {
            unique = title + " (" + n + ")" + extension;
        }
        return unique;
    }
}
