// Stand-in for Firebase Storage's StorageReference: one object path; getFile copies the object from the storage folder.
package com.google.firebase.storage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StorageReference {
    private static final List<FileDownloadTask> activeTasks = new ArrayList<>();
    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public FileDownloadTask getFile(File destination) {
        FileDownloadTask task = new FileDownloadTask(path);
        synchronized (activeTasks) {
            activeTasks.add(task);
        }
        task.run(FirebaseStorage.getInstance().objectFile(path), destination);
        synchronized (activeTasks) {
            activeTasks.remove(task);
        }
        return task;
    }

    /** The downloads of this object that have not finished yet. */
    public List<FileDownloadTask> getActiveDownloadTasks() {
        List<FileDownloadTask> mine = new ArrayList<>();
        synchronized (activeTasks) {
            for (FileDownloadTask t : activeTasks) {
                if (t.path.equals(path)) {
                    mine.add(t);
                }
            }
        }
        return mine;
    }
}
