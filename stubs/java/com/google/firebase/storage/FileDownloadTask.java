// Stand-in for Firebase Storage's FileDownloadTask: copies the object's file to the destination; a missing object fails.
package com.google.firebase.storage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileDownloadTask extends StorageTask<FileDownloadTask.TaskSnapshot> {
    final String path;

    FileDownloadTask(String path) {
        this.path = path;
    }

    /**
     * Copies on the calling thread and has finished before it returns, unlike the real task, which
     * downloads in the background.
     */
    void run(File source, File destination) {
        if (source == null || !source.isFile()) {
            setException(new FileNotFoundException("Object does not exist at location: " + path));
            return;
        }
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(destination)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            setException(e);
            return;
        }
        setResult(new TaskSnapshot());
    }

    public class TaskSnapshot {
    }
}
