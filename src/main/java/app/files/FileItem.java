/*
 * Plain record of one folder-picker row: three public mutable fields, set once by the constructor
 * and read directly by callers.
 */
package app.files;

/**
 * One row of the folder picker's list. Only the name, the directory flag and the path are read
 * back; the size and the two text arguments are taken as given and not kept.
 */
public class FileItem {
    public String name;
    public boolean isDirectory;
    public String path;

    public FileItem(String name, boolean isDirectory, long size, String text1, String text2, String path) {
        this.name = name;
        this.isDirectory = isDirectory;
        this.path = path;
    }
}
