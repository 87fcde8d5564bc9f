/* Stand-in storage behind the Box SDK stand-in (not served): an account's files as files in a folder. */
package com.box.androidsdk.content.standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Properties;

/**
 * Items of one account under {@code <alrolia.standin.dir>/box/<account>/}: the content of each item
 * in a file named by its id, names, parent folders and shared-link access in {@code items.properties}.
 */
public final class BoxStore {
    /** Fixed allocation of every account: 10 GB. */
    public static final long TOTAL = 10L * 1024 * 1024 * 1024;
    private static final String INDEX = "items.properties";
    private static final Object LOCK = new Object();
    private static final SecureRandom RANDOM = new SecureRandom();

    private final String account;
    private final File dir;

    public BoxStore(String account) {
        this.account = account;
        this.dir = new File(new File(baseDir(), "box"), account.replace('/', '_').replace('\\', '_'));
    }

    /** Root folder of every stand-in cloud. */
    public static File baseDir() {
        return new File(System.getProperty("alrolia.standin.dir",
                System.getProperty("java.io.tmpdir") + "/alrolia-standins"));
    }

    public String getAccount() {
        return account;
    }

    /** Stores content as file {@code name} in folder {@code parentId}; a same-named file gets the new content and keeps its id. */
    public String put(String parentId, String name, byte[] content) throws IOException {
        synchronized (LOCK) {
            Properties index = load();
            String id = findChild(index, parentId, name);
            if (id == null) {
                id = String.valueOf(100000000000L + (RANDOM.nextLong() & Long.MAX_VALUE) % 900000000000L);
                index.setProperty(id + ".name", name);
                index.setProperty(id + ".parent", parentId);
            }
            writeContent(id, content);
            save(index);
            return id;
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
            if (getName(id) == null) {
                throw new FileNotFoundException("No item " + id);
            }
            File f = new File(dir, id);
            byte[] data = new byte[(int) f.length()];
            InputStream in = new FileInputStream(f);
            try {
                int off = 0;
                while (off < data.length) {
                    int n = in.read(data, off, data.length - off);
                    if (n < 0) {
                        break;
                    }
                    off += n;
                }
            } finally {
                in.close();
            }
            return data;
        }
    }

    public long size(String id) {
        return new File(dir, id).length();
    }

    /** Bytes used by every item of the account. */
    public long used() throws IOException {
        synchronized (LOCK) {
            long used = 0;
            for (String key : load().stringPropertyNames()) {
                if (key.endsWith(".name")) {
                    used += size(key.substring(0, key.length() - 5));
                }
            }
            return used;
        }
    }

    /** Records a shared link with the given access ("open", "company", "collaborators") on an item. */
    public void share(String id, String access) throws IOException {
        synchronized (LOCK) {
            Properties index = load();
            if (index.getProperty(id + ".name") == null) {
                throw new FileNotFoundException("No item " + id);
            }
            index.setProperty(id + ".link", access);
            save(index);
        }
    }

    /** Access of the item's shared link, or null if it has none. */
    public String getLinkAccess(String id) throws IOException {
        synchronized (LOCK) {
            return load().getProperty(id + ".link");
        }
    }

    private static String findChild(Properties index, String parentId, String name) {
        for (String key : index.stringPropertyNames()) {
            if (key.endsWith(".name") && name.equals(index.getProperty(key))) {
                String id = key.substring(0, key.length() - 5);
                if (parentId.equals(index.getProperty(id + ".parent"))) {
                    return id;
                }
            }
        }
        return null;
    }

    private void writeContent(String id, byte[] content) throws IOException {
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        File tmp = new File(dir, id + ".part");
        OutputStream out = new FileOutputStream(tmp);
        try {
            out.write(content);
        } finally {
            out.close();
        }
        File target = new File(dir, id);
        if (!tmp.renameTo(target)) {
            target.delete();
            if (!tmp.renameTo(target)) {
                throw new IOException("Cannot write " + target);
            }
        }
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
