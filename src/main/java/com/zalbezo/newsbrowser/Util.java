/*
 * Reads a raw resource as a single string, joining its lines with the line breaks removed.
 */
package com.zalbezo.newsbrowser;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class Util {


    /**
     * readLine strips line terminators and nothing adds them back, so a two-line resource "a" and
     * "b" returns "ab". A read error returns null. The reader is closed in finally either way, and
     * an error while closing is ignored.
     */
    public static String readTextFile(Context context, int resId)
    {
        InputStream inputStream = context.getResources().openRawResource(resId);

        InputStreamReader inputreader = new InputStreamReader(inputStream);
        BufferedReader buffreader = new BufferedReader(inputreader);
        String line;
        StringBuilder text = new StringBuilder();

        try {
            while (( line = buffreader.readLine()) != null) {
                text.append(line);
            }
        } catch (IOException e) {
            return null;
        } finally {
            try {
                buffreader.close();
            } catch (IOException e) {
            }
        }
        return text.toString();
    }
}
