// Stand-in for Firebase Storage: no network; the bucket is the local folder named by the system
// property "firebase.storage.dir".
package com.google.firebase.storage;

import java.io.File;

/**
 * Unlike Firebase, getInstance here needs no initialized default FirebaseApp.
 */
public class FirebaseStorage {
    private static final FirebaseStorage instance = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return instance;
    }

    /** The bucket's root; read again on each call, so the setting may change. */
    public StorageReference getReference() {
        return new StorageReference(new File(System.getProperty("firebase.storage.dir", "storage")));
    }
}
