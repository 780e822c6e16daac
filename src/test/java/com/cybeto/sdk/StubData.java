package com.cybeto.sdk;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/**
 * Copies the backend stand-in's data files into a folder, with texts replaced in one of them.
 */
public final class StubData {

    private static final Path DATA = Paths.get("stubs/backend/data");

    private StubData() {
    }

    /** Returns the folder; in its file at path each pair of texts is replaced. */
    public static File copy(File folder, String path, String... replacements) throws IOException {
        try (Stream<Path> paths = Files.walk(DATA)) {
            for (Path source : (Iterable<Path>) paths::iterator) {
                Files.copy(source, folder.toPath().resolve(DATA.relativize(source).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        Path file = folder.toPath().resolve(path);
        String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        for (int i = 0; i < replacements.length; i += 2) {
            text = text.replace(replacements[i], replacements[i + 1]);
        }
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
        return folder;
    }
}
