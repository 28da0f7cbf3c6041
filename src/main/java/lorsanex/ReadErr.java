package lorsanex;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.swing.JTextArea;

/**
 * Reads the standard error of pdftohtml to its end. haderror turns true when anything was read;
 * the text is appended to the area when one is given.
 */
public class ReadErr implements Runnable {

    public boolean haderror = false;
    private InputStream istream;
    private JTextArea area;

    public ReadErr(InputStream istream, JTextArea area) {
        this.istream = istream;
        this.area = area;
    }

    public void run() {
        try {
            BufferedReader idr = new BufferedReader(new InputStreamReader(istream, "UTF-8"));
            String s;
            while ((s = idr.readLine()) != null) {
                haderror = true;
                if(area != null) {
                    area.append(s + "\n");
                }
            }
        } catch (IOException e) {
        } finally {
            try {
                istream.close();
            } catch (IOException e) {
            }
        }
    }
}
