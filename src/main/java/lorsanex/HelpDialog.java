/*
 * Builds a window whose read-only text area shows the help.txt resource found beside this class,
 * wrapped at word breaks inside a scroll pane. The constructor lays the window out, centres it on
 * the parent and shows it.
 */
package lorsanex;

import java.awt.Frame;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.jdesktop.layout.GroupLayout;

/**
 * The help behind the Help button. It shows itself when built; closing it only hides it, so the
 * same dialog can be shown again.
 */
public class HelpDialog extends JDialog {

    /**
     * The window is visible once construction ends; with modal true, the setVisible call returns
     * only after the window is hidden again.
     */
    public HelpDialog(Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
        setLocationRelativeTo(parent);
        setVisible(true);
    }

    private void initComponents() {

        jScrollPane1 = new JScrollPane();
        text = new JTextArea();

        setDefaultCloseOperation(javax.swing.WindowConstants.HIDE_ON_CLOSE);
        setTitle("PDF Reflow Help");

        text.setEditable(false);
        text.setColumns(60);
        text.setRows(24);
        text.setLineWrap(true);
        text.setWrapStyleWord(true);
        text.setText(readhelp());
        // setText leaves the caret after the last character, so it is put back at the start to
        // open the view on the first line.
        text.setCaretPosition(0);
        jScrollPane1.setViewportView(text);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The 560 by 420 sizes set the packed size; Short.MAX_VALUE lets the pane grow with the
        // window.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
                .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 560, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
                .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 420, Short.MAX_VALUE)
        );

        pack();
    }

    private String readhelp() {
        InputStream istream = HelpDialog.class.getResourceAsStream("help.txt");
        try {
            try {
                return(new String(istream.readAllBytes(), "UTF-8"));
            } finally {
                istream.close();
            }
        } catch (IOException e) {
            return(e.toString());
        }
    }

    private JScrollPane jScrollPane1;
    private JTextArea text;
}
