// Stand-in for com.google.firebase.iid.FirebaseInstanceId (Firebase Instance ID): the id is a
// random UUID made once and kept in the file instance_id in the local Firebase folder (see
// FirebaseApp); the token is that id.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Writer;
import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized Task<InstanceIdResult> getInstanceId() {
        try {
            File file = new File(FirebaseApp.getLocalDir(), "instance_id");
            if (!file.isFile()) {
                try (Writer writer = new FileWriter(file)) {
                    writer.write(UUID.randomUUID().toString());
                }
            }
            final String id;
            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                id = reader.readLine().trim();
            }
            return Tasks.forResult((InstanceIdResult) new InstanceIdResult() {
                @Override
                public String getToken() {
                    return id;
                }
            });
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }
}
