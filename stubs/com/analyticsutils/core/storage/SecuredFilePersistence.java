// Stand-in for the outside library com.analyticsutils.core, which can't be had: called members only.
package com.analyticsutils.core.storage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Keeps one serialized object in one file.
 */
public class SecuredFilePersistence {

    private final File file;

    public SecuredFilePersistence(final File file) {
        this.file = file;
    }

    public void write(final Serializable object) throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(object);
        }
    }

    /**
     * @throws FileNotFoundException where there is no file
     */
    public Object read() throws IOException, ClassNotFoundException {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return in.readObject();
        }
    }

    /**
     * @throws FileNotFoundException where there is no file
     */
    public void delete() throws FileNotFoundException {
        if (!file.delete()) {
            throw new FileNotFoundException(file.getPath());
        }
    }
}
