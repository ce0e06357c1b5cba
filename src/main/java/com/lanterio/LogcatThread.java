/*
 * Thread that copies an input stream, such as a logcat pipe, into a file, prefixing each chunk it
 * reads with a timestamp from Log.getFormattedDateTime. It runs until the stream ends or finish
 * sets the done flag, which is checked before each read. The file is opened in append mode for
 * each chunk.
 */
package com.lanterio;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class LogcatThread extends Thread{
    private InputStream in;
    private Context context;
    private String filepath;
    private volatile boolean done = false;

    public LogcatThread(InputStream is, Context context, String filepath) {
        this.in = is;
        this.context = context;
        this.filepath = filepath;
    }

    @Override
    public void run() {
        synchronized (filepath) {
            byte[] data = new byte[8192];
            try {
                int count;
                // Chunks hold up to 8192 bytes and do not follow line boundaries, so a timestamp
                // may fall in the middle of a line.
                while (!done && (count = in.read(data)) != -1) {
                    File f = new File(filepath);
                    f.getParentFile().mkdirs();
                    OutputStream os;
                    os = new BufferedOutputStream(new FileOutputStream(f, true));
                    try {
                        os.write((Log.getFormattedDateTime() + "\t" + new String(data, 0, count)).getBytes());
                        os.flush();
                    } finally {
                        os.close();
                    }
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
    }

    /**
     * Sets the volatile flag, so the reader thread sees it at its next loop check.
     */
    public synchronized void finish() {
        this.done = true;
    }
}
