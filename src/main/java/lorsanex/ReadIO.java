package lorsanex;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.swing.JLabel;

/**
 * Reads the standard output of pdftohtml to its end, one line a page ("Page-1", "Page-2", ...),
 * and shows each line in the status label.
 */
public class ReadIO implements Runnable {

    private InputStream istream;
    private JLabel label;

    public ReadIO(InputStream istream, JLabel label) {
        this.istream = istream;
        this.label = label;
    }

    public void run() {
        try {
            BufferedReader idr = new BufferedReader(new InputStreamReader(istream, "UTF-8"));
            String s;
            while ((s = idr.readLine()) != null) {
                label.setText(s);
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
