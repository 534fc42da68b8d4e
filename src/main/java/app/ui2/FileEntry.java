package app.ui2;

import android.graphics.Bitmap;

/**
 * One cell of a file grid: icon, shown title and the file's path. The title is also the name the
 * grids sort by.
 */
public class FileEntry {

    private Bitmap image;
    private String title;
    private String path;

    public FileEntry(Bitmap image, String title, String path) {
        this.image = image;
        this.title = title;
        this.path = path;
    }

    public String getTitle() {
        return title;
    }

    public String getName() {
        return title;
    }

    public Bitmap getImage() {
        return image;
    }

    public String getPath() {
        return path;
    }

}
