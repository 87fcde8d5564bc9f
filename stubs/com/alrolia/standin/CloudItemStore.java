/* Stand-in plumbing (no outside library): the file-backed item storage behind the OneDrive and Box stand-ins. */
package com.alrolia.standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Items of one account under {@code <alrolia.standin.dir>/<cloud>/<account>/}: the content of each item in a file
 * named by its id; names, parent folders and shared links in {@code items.properties}.
 */
public abstract class CloudItemStore {
    protected static final SecureRandom RANDOM = new SecureRandom();
    private static final String INDEX = "items.properties";
    private static final Object LOCK = new Object();

    private final String account;
    private final File dir;

    protected CloudItemStore(String cloud, String account) {
        this.account = account;
        this.dir = new File(new File(StandInIo.baseDir(), cloud), account.replace('/', '_').replace('\\', '_'));
    }

    /** The id of a new item, the account holding {@code itemCount} items. */
    protected abstract String newId(int itemCount);

    public String getAccount() {
        return account;
    }

    /** Stores content as the child {@code name} of {@code parentId}; a same-named child gets the new content and keeps its id. */
    public String put(String parentId, String name, byte[] content) throws IOException {
        synchronized (LOCK) {
            Properties index = load();
            String id = findChild(index, parentId, name);
            if (id == null) {
                id = newId(ids(index).size());
                index.setProperty(id + ".name", name);
                index.setProperty(id + ".parent", parentId);
            }
            StandInIo.writeFile(new File(dir, id), content);
            save(index);
            return id;
        }
    }

    /** Replaces the content of an existing item. */
    public void write(String id, byte[] content) throws IOException {
        synchronized (LOCK) {
            existing(id);
            StandInIo.writeFile(new File(dir, id), content);
        }
    }

    /** Id of the child called {@code name} of {@code parentId}, or null. */
    public String findChild(String parentId, String name) throws IOException {
        synchronized (LOCK) {
            return findChild(load(), parentId, name);
        }
    }

    /** Name of an item, or null if there is no such item. */
    public String getName(String id) throws IOException {
        synchronized (LOCK) {
            return load().getProperty(id + ".name");
        }
    }

    public byte[] read(String id) throws IOException {
        synchronized (LOCK) {
            existing(id);
            return StandInIo.readFile(new File(dir, id));
        }
    }

    public long size(String id) {
        return new File(dir, id).length();
    }

    /** Bytes used by every item of the account. */
    public long used() throws IOException {
        synchronized (LOCK) {
            long used = 0;
            for (String id : ids(load())) {
                used += size(id);
            }
            return used;
        }
    }

    /** Records a shared link of the given kind (the cloud's access or link type) on an item. */
    public void share(String id, String kind) throws IOException {
        synchronized (LOCK) {
            Properties index = existing(id);
            index.setProperty(id + ".link", kind);
            save(index);
        }
    }

    /** Kind of the item's shared link, or null if it has none. */
    public String getLink(String id) throws IOException {
        synchronized (LOCK) {
            return load().getProperty(id + ".link");
        }
    }

    /** The index, which must hold the item. */
    private Properties existing(String id) throws IOException {
        Properties index = load();
        if (index.getProperty(id + ".name") == null) {
            throw new FileNotFoundException("No item " + id);
        }
        return index;
    }

    private static List<String> ids(Properties index) {
        List<String> ids = new ArrayList<String>();
        for (String key : index.stringPropertyNames()) {
            if (key.endsWith(".name")) {
                ids.add(key.substring(0, key.length() - 5));
            }
        }
        return ids;
    }

    private static String findChild(Properties index, String parentId, String name) {
        for (String id : ids(index)) {
            if (name.equals(index.getProperty(id + ".name")) && parentId.equals(index.getProperty(id + ".parent"))) {
                return id;
            }
        }
        return null;
    }

    private Properties load() throws IOException {
        Properties index = new Properties();
        File f = new File(dir, INDEX);
        if (f.isFile()) {
            InputStream in = new FileInputStream(f);
            try {
                index.load(in);
            } finally {
                in.close();
            }
        }
        return index;
    }

    private void save(Properties index) throws IOException {
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        OutputStream out = new FileOutputStream(new File(dir, INDEX));
        try {
            index.store(out, null);
        } finally {
            out.close();
        }
    }
}
