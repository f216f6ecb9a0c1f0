// Stand-in for Firebase Storage's download task: copies a file of the local bucket, then reports
// to the listeners added (at once, as the copy is already done).
package com.google.firebase.storage;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileDownloadTask {
    private TaskSnapshot snapshot;
    private Exception error;

    FileDownloadTask(File source, File destination) {
        byte[] buffer = new byte[8192];
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(destination)) {
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            snapshot = new TaskSnapshot();
        } catch (IOException e) {
            destination.delete();
            error = e;
        }
    }

    public FileDownloadTask addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> listener) {
        if (snapshot != null) {
            listener.onSuccess(snapshot);
        }
        return this;
    }

    public FileDownloadTask addOnFailureListener(OnFailureListener listener) {
        if (error != null) {
            listener.onFailure(error);
        }
        return this;
    }

    /**
     * This snapshot is empty here; the library's snapshot reports byte counts such as
     * getBytesTransferred and getTotalByteCount.
     */
    public static class TaskSnapshot {
    }
}
