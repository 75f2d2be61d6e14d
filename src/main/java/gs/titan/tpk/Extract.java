/*
 * Unpacks an archive made by Create into an output directory. extract reads the index length from
 * the 16-byte trailer, loads the index just before it, and walks its lines while a second stream
 * reads the data in order from position 0. The offset field is never read, so each entry must
 * consume exactly its length for the next one to line up. store writes one file through a single
 * static buffer shared across calls, and isInside keeps each created path within the output
 * directory.
 */
package gs.titan.tpk;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class Extract {

    private static final int BUF_LEN = 1024 * 16;

    private static byte[] buf = new byte[BUF_LEN];

    private static void store(File outdir, InputStream in, String name, long len) throws IOException {
        String pname;
        String fname;

        File outloc;
        // Names start with '/', so for /lib/a.so the part /lib is appended to the output path and
        // a.so is the file name; a name with no '/' lands directly in outdir.
        int p = name.lastIndexOf('/');

        if (p != -1) {
            fname = name.substring(p + 1);
            pname = name.substring(0, p).replace("/", System.getProperty("file.separator"));
            
            outloc = new File(outdir.getAbsolutePath() + pname);
        } else {
            fname = name;
            outloc = outdir;
        }

        File target = new File(outloc, fname);
        // Checks run on canonical paths before anything is created, so names escaping outdir
        // through .. or links, or naming outdir itself, throw.
        if (!isInside(outdir, outloc) || !isInside(outdir, target)
                || target.getCanonicalPath().equals(outdir.getCanonicalPath())) {
            throw new IOException("entry outside of output directory: " + name);
        }

        if (!outloc.exists()) {
            if (!outloc.mkdirs()) {
                throw new IOException("unable to create directory: " + outloc.getAbsolutePath());
            }
        }
        
        try (OutputStream out = new FileOutputStream(target)) {
            // Reading no more than the bytes left keeps the shared stream at the next entry's
            // start; for an empty file the 0-byte read returns 0 and an empty file remains.
            int l = in.read(buf, 0, len > BUF_LEN ? BUF_LEN : (int) len);
            while (l > 0 && len > 0) {
                out.write(buf, 0, l);
                len -= l;
        
                if (len > 0) {
                    l = in.read(buf, 0, len > BUF_LEN ? BUF_LEN : (int) len);
                }
            }
        }
    }

    private static boolean isInside(File base, File f) throws IOException {
        String b = base.getCanonicalPath();
        String c = f.getCanonicalPath();
        // The added separator stops a sibling such as /out2 counting as inside /out.
        String prefix = b.endsWith(File.separator) ? b : b + File.separator;
        return c.equals(b) || c.startsWith(prefix);
    }

    private static long readLength(RandomAccessFile raf) throws IOException {
        byte[] b = new byte[8];
        long l = 0L;

        for (int i = 0; i < 8; i++) {
            b[i] = raf.readByte();
        }

        // Bytes are weighted least significant first, the order writeLength uses; 02 01 then zeros
        // gives 258.
        for (int i = 7; i >= 0; i--) {
            l += ((b[i] & 0xff) << (8 * i));
        }

        return l;
    }

    private static InputStream readIndex(RandomAccessFile raf, long filelen, long indexlen) throws IOException {
        // For a 1000-byte file with an 84-byte index, the index starts at 1000 - 16 - 84 = 900.
        long offset = filelen - (8 + 8 + indexlen);
        raf.seek(offset);

        byte[] index = new byte[(int) indexlen];
        raf.readFully(index, 0, (int) indexlen);

        return new ByteArrayInputStream(index);
    }

    public static void extract(final String tpk, final String out) throws IOException {
        File outdir = new File(out);

        File plugin = new File(tpk);
        RandomAccessFile raf = new RandomAccessFile(plugin, "r");

        long filelen = raf.length();
        // The trailer is the last 16 bytes: data length, then index length.
        raf.seek(filelen - 8 - 8);
        
        // data length is skipped, only the index length is needed
        readLength(raf);
        long indexlen = readLength(raf);

        if (!outdir.exists()) {
            outdir.mkdir();
        }
            
        try (raf; BufferedReader reader = new BufferedReader(new InputStreamReader(readIndex(raf, filelen, indexlen)))) {
            // Data starts at byte 0, so this stream needs no seeking as long as entries are taken
            // in index order.
            try (InputStream in = new FileInputStream(tpk)) {
                String line = reader.readLine();

                while (line != null) {
                    if (!line.isEmpty()) {
                        // For a#b#*#8#0#5#0#0 the first '#' is followed by six more and does not
                        // split, giving a#b, *, 8, 0, 5, 0, 0.
                        String[] fields = line.split("#(?=[^#]*(#[^#]*){0,5}$)");
                
                        // The fields are name, *, type, offset, length, 0, 0; lines with fewer
                        // fields are skipped. Only the last six '#' split, as the name may hold '#'.
                        if (fields.length >= 7) {
                            String name = fields[0];
                            long len = Long.parseLong(fields[4]);

                            // A file (type 8) is written even when empty; a directory line (type 4)
                            // uses no data bytes and only makes its directory, so empty ones stay.
                            if (len > 0 || fields[2].equals("8")) {
                                store(outdir, in, name, len);
                            } else if (fields[2].equals("4")) {
                                File dir = new File(outdir.getAbsolutePath() + name.replace("/", System.getProperty("file.separator")));
                                // By precedence this throws when the directory is outside outdir,
                                // or is missing and cannot be created.
                                if (!isInside(outdir, dir) || !dir.isDirectory() && !dir.mkdirs()) {
                                    throw new IOException("unable to create directory: " + name);
                                }
                            }
                        }
                    }
                    line = reader.readLine();
                }
            }
        }
    }

    /**
     * Exits with -1 on a wrong argument count or any IOException.
     */
    public static void main(final String [] args) {
        if (args.length != 2) {
            System.err.println("Usage: java gs.titan.tpk.Extract <tpk> <out-dir>");
            System.exit(-1);
        }

        try {
            extract(args[0], args[1]);
        } catch (IOException ex) {
            ex.printStackTrace();
            System.exit(-1);
        }
    }
}
