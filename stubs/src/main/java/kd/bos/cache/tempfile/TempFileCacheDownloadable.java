/*
 * Stand-in for the platform's temp-file cache download type: only its Content (an open stream
 * and the original file name) is used. standin.FilesTemp.content(url) gives the Content of a
 * temp url.
 */
package kd.bos.cache.tempfile;

import java.io.InputStream;

public interface TempFileCacheDownloadable {

    class Content {

        private final String filename;
        private final InputStream inputStream;

        public Content(String filename, InputStream inputStream) {
            this.filename = filename;
            this.inputStream = inputStream;
        }

        public InputStream getInputStream() {
            return inputStream;
        }

        public String getFilename() {
            return filename;
        }
    }
}
