/*
 * Mutable pair of a source URL and a target file. Both stay null until set, and DownloadTask skips
 * any request where either is null.
 */
package app.download;

import java.io.File;
import java.net.URL;

public class DownloadRequest {

    private URL url;
    private File file;

    public URL getUrl() {
        return this.url;
    }

    public File getFile() {
        return this.file;
    }

    public void setUrl(URL url) {
        this.url = url;
    }

    public void setFile(File file) {
        this.file = file;
    }
}
