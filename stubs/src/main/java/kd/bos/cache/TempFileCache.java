// Stand-in for the host platform: files offered for download, written under the temp directory;
// the URL is the file's own (file:) URL, by which an uploaded file is read again.
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

import kd.bos.exception.KDException;

public class TempFileCache {

    public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
        try {
            Path dir = Files.createDirectories(Path.of(System.getProperty("java.io.tmpdir"), "tempfile", UUID.randomUUID().toString()));
            Path file = dir.resolve(name);
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
            return file.toUri().toString();
        } catch (IOException e) {
            throw new KDException(e.getMessage(), e);
        }
    }

    public InputStream getInputStream(String url) {
        try {
            return Files.newInputStream(Path.of(URI.create(url)));
        } catch (IOException e) {
            throw new KDException(e.getMessage(), e);
        }
    }
}
