/*
 * Packs a directory tree into one archive file. Regular files' bytes are concatenated from
 * position 0, followed by a text index with one '#'-separated line per entry, then the data length
 * and the index length as 8-byte trailers. traverse walks the tree depth first, writing data
 * straight to the output while collecting index lines in memory, since the index must follow all
 * the data. A running offset is threaded through the recursion so each file's line records where
 * its bytes start.
 */
package gs.titan.tpk;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Create {
    
    private static final int BUF_LEN = 1024 * 16;

    /**
     * Names starting with a lowercase letter sort ahead of names starting with an uppercase letter
     * or one of [ \ ] ^ _ `, so the order stays consistent; all other pairs fall back to
     * String.compareTo. Names must be non-empty.
     */
    static class FileHolder implements Comparable<FileHolder> {
        
        private final File file;

        public FileHolder(File file) {
            this.file = file;
        }

        public File getFile() {
            return this.file;
        }

        @Override
        public int compareTo(FileHolder o) {
            String s = this.file.getName();
            String t = o.getFile().getName();
            
            char ch1 = s.charAt(0);
            char ch2 = t.charAt(0);
            
            if (ch1 >= 'a' && ch1 <= 'z') {
                if (ch2 >= 'A' && ch2 <= '`') {
                    return -1;
                }
            }
            if (ch2 >= 'a' && ch2 <= 'z') {
                if (ch1 >= 'A' && ch1 <= '`') {
                    return 1;
                }
            }

            return s.compareTo(t);
        }
    }

    /**
     * Strips the root's absolute path but keeps the leading separator, so with root /home/p the
     * file /home/p/lib/a.so becomes /lib/a.so, always '/'-separated.
     */
    private static String getName(final String homedir, final File file) {
        return file.getAbsolutePath().substring(homedir.length()).replace(System.getProperty("file.separator"), "/");
    }

    /**
     * Copies at most len bytes, the length written to the index, so a file that grows while it is
     * read, such as the output file itself, stays within its entry.
     */
    private static void appendFile(OutputStream os, File file, long len) throws IOException {
        final byte[] buf = new byte[BUF_LEN];
        
        try (InputStream is = new FileInputStream(file)) {
            // The cast cannot overflow because the min is at most BUF_LEN; once len reaches 0 the
            // read asks for 0 bytes and returns 0, ending the loop.
            int l = is.read(buf, 0, (int) Math.min(BUF_LEN, len));
            while (l > 0) {
                os.write(buf, 0, l);
                len -= l;
                l = is.read(buf, 0, (int) Math.min(BUF_LEN, len));
            }
        }
    }

    /**
     * Returns the offset just past the last byte written for top and everything below it, which
     * the caller must pass on. Index lines are emitted in the same order as their data, which
     * Extract relies on when it reads the data sequentially.
     */
    private static long traverse(final String homedir, final File top, OutputStream data, ByteArrayOutputStream index, long offset) throws IOException {
        if (top.isDirectory()) {
            File [] files = top.listFiles();
            List<FileHolder> directories = new ArrayList<FileHolder>();
            List<FileHolder> regulars = new ArrayList<FileHolder>();
            
            for (File f : files) {
                if (f.isDirectory()) {
                    String fn = f.getName();
                    if (!fn.equals(".") && !fn.equals("..")) {
                        directories.add(new FileHolder(f));
                    }
                } else {
                    regulars.add(new FileHolder(f));
                }
            }
        
            // The root gets no line, as its name would be empty, and neither does any directory
            // named CONTROL; files inside it still get their own lines.
            if (!top.getAbsolutePath().equals(homedir) && !top.getName().equals("CONTROL")) {
                String name = Create.getName(homedir, top);
                
                index.write(name.getBytes());
                // Directory lines carry type 4 with zero offset and zero length, so Extract only
                // makes the directory.
                index.write("#*#4#0#0#0#0\n".getBytes());
            }
        
            // Sorting fixes the unspecified order of listFiles, so the same tree gives the same
            // archive.
            Collections.sort(directories);
            Collections.sort(regulars);

        // regular files first
            for (FileHolder fh : regulars) {
                File f = fh.getFile();

                // The recorded offset is the data position before this file; files of 10 and 5
                // bytes get offsets 0 and 10, leaving the running offset at 15.
                long len = f.length();
                String name = getName(homedir, f);
                
                index.write(name.getBytes());
                index.write("#*#8#".getBytes());
                index.write(String.valueOf(offset).getBytes());
                index.write("#".getBytes());
                index.write(String.valueOf(len).getBytes());
                index.write("#0#0\n".getBytes());
            
                offset += len;

                appendFile(data, f, len);
            }
        
        // directories
            for (FileHolder fh : directories) {
                offset = traverse(homedir, fh.getFile(), data, index, offset);
            }
        }

        return offset;
    }

    /**
     * Least significant byte first: 258 becomes 02 01 followed by six zero bytes.
     */
    private static void writeLength(OutputStream os, long len) throws IOException {
        byte b[] = new byte[8];
                
        for (int i = 0; i <= 7; i++) {
            b[i] = (byte) (len >> (8*i));
        }
        os.write(b);
    }

    public static void create(final String homedir, final String out) throws IOException {
        File top = new File(homedir);
        if (!top.exists()) {
            throw new IOException("Directory does not exist: " + homedir);
        }
        if (!top.isDirectory()) {
            throw new IOException(homedir + " is not a directory");
        }

        ByteArrayOutputStream index = new ByteArrayOutputStream(1024*8);
        
        try (OutputStream os = new FileOutputStream(out)) {
            // The absolute root is passed so getName can strip it as a prefix of each entry's
            // absolute path.
            long offset = traverse(top.getAbsolutePath(), top, os, index, 0L);

            long datalen = offset;
            // Extract finds the index by subtracting this length and the 16 trailer bytes from the
            // file length.
            long indexlen = index.size();
            os.write(index.toByteArray());

        // write data length
            writeLength(os, datalen);
        // write index length
            writeLength(os, indexlen);

            os.flush();
        }
    }

    /**
     * Exits with -1 on a wrong argument count or any IOException.
     */
    public static void main(final String [] args) {
        if (args.length != 2) {
            System.err.println("Usage: java gs.titan.tpk.Create <plugin-dir> <out-file>");
            System.exit(-1);
        }

        try {
            create(args[0], args[1]);
        } catch (IOException ex) {
            ex.printStackTrace();
            System.exit(-1);
        }
    }
}
