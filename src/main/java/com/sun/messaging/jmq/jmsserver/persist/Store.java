/*
 * Saves each durable subscription as its own ".interest" file in one folder, named after the
 * interest's unique name. storeInterest writes a file with writeInterest, removeInterest deletes
 * it, and loadInterests reads every such file back with readInterest into new Interest objects.
 */
package com.sun.messaging.jmq.jmsserver.persist;

import com.sun.messaging.jmq.jmsserver.multibroker.Interest;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stores the durable subscriptions: one file a durable in the store folder, written with
 * Interest.writeInterest.
 */
public class Store {
    private File dir;

    public Store(File dir) {
        this.dir = dir;
        // Creates the folder when it is missing. The result is not checked.
        dir.mkdirs();
    }

    private File file(Interest i) {
        // Two interests with the same unique name map to the same file, so the later store
        // overwrites the earlier one.
        return new File(dir, i.getUniqueName() + ".interest");
    }

    public void storeInterest(Interest i) throws IOException {
        // FileOutputStream truncates an existing file, so the whole record is rewritten each time.
        DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file(i))));
        try {
            i.writeInterest(dos);
        } finally {
            dos.close();
        }
    }

    public void removeInterest(Interest i) throws IOException {
        File f = file(i);
        // A file that is already gone is not an error. Only a failed delete throws.
        if (f.exists() && !f.delete()) throw new IOException("Cannot delete " + f);
    }

    public List loadInterests() throws IOException {
        List l = new ArrayList();
        File[] files = dir.listFiles();
        // listFiles returns null when the folder cannot be listed, and the null check then yields
        // an empty list.
        for (int n = 0; files != null && n < files.length; n++) {
            // Other files in the folder are skipped.
            if (!files[n].getName().endsWith(".interest")) continue;
            DataInputStream dis = new DataInputStream(new BufferedInputStream(new FileInputStream(files[n])));
            try {
                Interest i = new Interest();
                i.readInterest(dis);
                l.add(i);
            } finally {
                // A read failure propagates after the stream is closed, and the remaining files
                // are not loaded.
                dis.close();
            }
        }
        return l;
    }
}
