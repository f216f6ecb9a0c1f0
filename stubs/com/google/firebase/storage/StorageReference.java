// Stand-in for Firebase Storage's reference to a stored file: a path under the local bucket folder.
package com.google.firebase.storage;

import java.io.File;

/**
 * child accepts an empty path here, where Firebase throws IllegalArgumentException.
 */
public class StorageReference {
    private final File file;

    StorageReference(File file) {
        this.file = file;
    }

    public StorageReference child(String path) {
        return new StorageReference(new File(file, path));
    }

    /** Copies the stored bytes to destination; the task is complete when this returns. */
    public FileDownloadTask getFile(File destination) {
        return new FileDownloadTask(file, destination);
    }
}
