// Stand-in for compat.FileStreams, written from the app's callers (media.FileUtils): opens a file
// for writing with java.nio.file.Files, as its name and the OpenOption arguments imply (no options:
// create, or truncate an existing file).
package compat;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;

public final class FileStreams {
    private FileStreams() {
    }

    public static OutputStream newOutputStream(Path path, OpenOption... options) throws IOException {
        return Files.newOutputStream(path, options);
    }
}
