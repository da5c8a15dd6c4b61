package com.google.firebase.storage;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Stand-in for Firebase's StorageReference: getFile copies the content of the URL into the file.
 */
public class StorageReference {

    private final String url;

    StorageReference(String url) {
        this.url = url;
    }

    public FileDownloadTask getFile(File destination) {
        Exception failure = null;
        // The copy runs on the calling thread, unlike Firebase, which downloads in the background.
        try (InputStream in = url.matches("^[a-zA-Z][a-zA-Z0-9+.-]+:.*") ? new URL(url).openStream() : new FileInputStream(url)) {
            Files.copy(in, destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            failure = e;
        }
        return new FileDownloadTask(failure);
    }
}
