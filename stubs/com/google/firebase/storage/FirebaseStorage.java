// Stand-in for com.google.firebase.storage.FirebaseStorage (Firebase Cloud Storage): files are
// kept under the folder "storage" in the local Firebase folder (see FirebaseApp).
package com.google.firebase.storage;

import java.util.ArrayList;

public class FirebaseStorage {
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    private FirebaseStorage() {
    }

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReference() {
        return new StorageReference(new ArrayList<String>());
    }
}
