// Stand-in for Firebase Storage (a server): the bucket is the local folder named by the system property firebase.storage.dir.
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {
    private static FirebaseStorage instance;

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) {
            instance = new FirebaseStorage();
        }
        return instance;
    }

    /** gs://bucket/path/to/object names the object path/to/object under the storage folder. */
    public StorageReference getReferenceFromUrl(String url) {
        if (url == null || !url.startsWith("gs://")) {
            throw new IllegalArgumentException("The storage Uri could not be parsed.");
        }
        String rest = url.substring("gs://".length());
        int slash = rest.indexOf('/');
        String path = slash < 0 ? "" : rest.substring(slash + 1);
        return new StorageReference(path);
    }

    File objectFile(String path) {
        String dir = System.getProperty("firebase.storage.dir");
        return dir == null ? null : new File(dir, path);
    }
}
