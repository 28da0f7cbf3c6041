/*
 * Provides a Swing front end that turns a PDF into reflowed text in two external steps: pdftohtml
 * converts the PDF to an XML file, then the lorsanex program reads that XML with options taken
 * from the form. main stores an optional program directory in static fields and builds a PATH-only
 * environment before creating the frame, and every child process is launched with that directory
 * and environment. The Reflow button checks the input file, reuses or regenerates the XML, then
 * countargs fills the option fields that runpdfreflow turns into a command line. Show Page reuses
 * the same path with a temporary page number, and error text from each run ends up in the output
 * area.
 */
package lorsanex;

import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

public class uiframe extends JFrame {

    public uiframe() {
        initComponents();
    }

    /**
     * Builds every widget, wires each button and field to its handler, and lays them out with the
     * swing-layout GroupLayout; pack() at the end sizes the frame from the preferred sizes set
     * here.
     */
    private void initComponents() {

        jLabel1 = new JLabel();
        pdfname = new JTextField();
        jButton1 = new JButton();
        jScrollPane1 = new JScrollPane();
        output = new JTextArea();
        ragright = new JCheckBox();
        jButton2 = new JButton();
        status = new JLabel();
        pageno = new JTextField();
        jButton3 = new JButton();
        jLabel2 = new JLabel();
        top = new JTextField();
        jLabel3 = new JLabel();
        bottom = new JTextField();
        jLabel4 = new JLabel();
        firstpage = new JTextField();
        lastpage = new JTextField();
        jLabel5 = new JLabel();
        jLabel6 = new JLabel();
        dontreflow = new JTextField();
        jLabel7 = new JLabel();
        center = new JTextField();
        nonfiction = new JCheckBox();
        jLabel8 = new JLabel();
        line = new JTextField();
        jLabel9 = new JLabel();
        shortline = new JTextField();
        jButton4 = new JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("PDF Reflow");

        jLabel1.setText("PDF Document:");
        jLabel1.setToolTipText("PDF Document to reflow");

        pdfname.setToolTipText("PDF Document to reflow");
        pdfname.setName("");

        jButton1.setText("Open...");
        jButton1.setToolTipText("Open a PDF document to reflow");
        jButton1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });

        output.setColumns(20);
        // A fixed-width font keeps column positions in the program's error output aligned, so a
        // maintainer can read line and Y positions from a shown page.
        output.setFont(new Font("Courier New", Font.PLAIN, 13));
        output.setLineWrap(true);
        output.setRows(5);
        output.setToolTipText("");
        jScrollPane1.setViewportView(output);

        ragright.setText("Rag Right");
        ragright.setToolTipText("Text is rag right (not justified)");

        jButton2.setText("Reflow");
        jButton2.setToolTipText("Reflow the PDF document");
        jButton2.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton2ActionPerformed(evt);
            }
        });

        // White text on the default background keeps the status label hidden in practice; it is
        // handed to the ReadIO reader in initXML.
        status.setForeground(Color.WHITE);
        status.setText(" ");

        pageno.setToolTipText("Page number to be show");
        pageno.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                pagenoActionPerformed(evt);
            }
        });

        jButton3.setText("Show Page");
        jButton3.setToolTipText("Show page contents to discover line number");
        jButton3.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton3ActionPerformed(evt);
            }
        });

        jLabel2.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabel2.setText("Crop Top:");
        jLabel2.setToolTipText("Crop text less than or equal to this Y position");

        top.setToolTipText("Crop text less than or equal to this Y position");
        top.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                topActionPerformed(evt);
            }
        });

        jLabel3.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabel3.setText("Crop Bottom:");
        jLabel3.setToolTipText("Crop text greater than or equal to this Y position");

        bottom.setToolTipText("Crop text greater than or equal to this Y position");

        jLabel4.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabel4.setText("First Page:");
        jLabel4.setToolTipText("First page to reflow (default is 1)");

        firstpage.setToolTipText("First page to reflow (default is 1)");

        lastpage.setToolTipText("Last page to reflow (default is last page of document)");

        jLabel5.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabel5.setText("Last Page:");
        jLabel5.setToolTipText("Last page to reflow (default is last page of document)");

        jLabel6.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabel6.setText("Don't Reflow:");
        jLabel6.setToolTipText("Page ranges to not reflow, ie 1,3-5,12-15");

        dontreflow.setToolTipText("Page ranges to not reflow, ie 1,3-5,12-15");

        jLabel7.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabel7.setText("Center Page:");
        jLabel7.setToolTipText("Page with centered line");

        center.setToolTipText("Page with centered line");

        nonfiction.setText("Nonfiction");
        nonfiction.setToolTipText("Non fiction text");
        nonfiction.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                nonfictionActionPerformed(evt);
            }
        });

        jLabel8.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabel8.setText("Line:");
        jLabel8.setToolTipText("Line number of centered text");

        line.setToolTipText("Line number of centered text");

        jLabel9.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabel9.setText("Short Line:");
        jLabel9.setToolTipText("Cutoff in percentage for end of paragraph (0-100). Using 0 gives a good default value.");

        shortline.setToolTipText("Cutoff in percentage for end of paragraph (0-100). Using 0 gives a good default value.");

        jButton4.setText("Help");
        jButton4.setToolTipText("Show online help");
        jButton4.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton4ActionPerformed(evt);
            }
        });

        // Horizontally, labels sit in a trailing-aligned column before three 50-pixel number
        // fields, followed by a second label column, a second field column and the wide center,
        // line and dont-reflow fields; the checkboxes and buttons share the bottom row, and the
        // output pane spans the full width.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
                .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 738, Short.MAX_VALUE)
                .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                    .addContainerGap()
                    .add(layout.createParallelGroup(GroupLayout.TRAILING)
                        .add(jButton3)
                        .add(jLabel1)
                        .add(jLabel2)
                        .add(jLabel4))
                    .addPreferredGap(LayoutStyle.RELATED)
                    .add(layout.createParallelGroup(GroupLayout.LEADING)
                        .add(layout.createSequentialGroup()
                            .add(layout.createParallelGroup(GroupLayout.LEADING)
                                .add(firstpage, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE)
                                .add(pageno, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE)
                                .add(top, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE))
                            .add(8, 8, 8)
                            .add(layout.createParallelGroup(GroupLayout.LEADING)
                                .add(GroupLayout.TRAILING, jLabel3)
                                .add(GroupLayout.TRAILING, jLabel5, GroupLayout.PREFERRED_SIZE, 70, GroupLayout.PREFERRED_SIZE)
                                .add(GroupLayout.TRAILING, jLabel9))
                            .addPreferredGap(LayoutStyle.RELATED)
                            .add(layout.createParallelGroup(GroupLayout.CENTER)
                                .add(bottom, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE)
                                .add(lastpage, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE)
                                .add(shortline, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE))
                            .add(2, 2, 2)
                            .add(layout.createParallelGroup(GroupLayout.LEADING)
                                .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                                    .add(2, 2, 2)
                                    .add(layout.createParallelGroup(GroupLayout.LEADING)
                                        .add(GroupLayout.TRAILING, jButton1)
                                        .add(layout.createParallelGroup(GroupLayout.TRAILING)
                                            .add(GroupLayout.LEADING, layout.createSequentialGroup()
                                                .add(jLabel7)
                                                .addPreferredGap(LayoutStyle.RELATED)
                                                .add(center, GroupLayout.PREFERRED_SIZE, 63, GroupLayout.PREFERRED_SIZE)
                                                .addPreferredGap(LayoutStyle.UNRELATED)
                                                .add(jLabel8)
                                                .addPreferredGap(LayoutStyle.RELATED)
                                                .add(line, GroupLayout.DEFAULT_SIZE, 188, Short.MAX_VALUE))
                                            .add(GroupLayout.LEADING, layout.createSequentialGroup()
                                                .add(jLabel6)
                                                .addPreferredGap(LayoutStyle.RELATED)
                                                .add(dontreflow, GroupLayout.DEFAULT_SIZE, 299, Short.MAX_VALUE))))
                                    .add(3, 3, 3))
                                .add(layout.createSequentialGroup()
                                    .add(nonfiction)
                                    .addPreferredGap(LayoutStyle.RELATED)
                                    .add(ragright)
                                    .addPreferredGap(LayoutStyle.RELATED)
                                    .add(status, GroupLayout.PREFERRED_SIZE, 14, GroupLayout.PREFERRED_SIZE)
                                    .addPreferredGap(LayoutStyle.UNRELATED)
                                    .add(jButton4)
                                    .addPreferredGap(LayoutStyle.RELATED)
                                    .add(jButton2)
                                    .add(10, 10, 10))))
                        .add(layout.createSequentialGroup()
                            .add(pdfname, GroupLayout.DEFAULT_SIZE, 508, Short.MAX_VALUE)
                            .add(93, 93, 93)))
                    .addContainerGap())
        );

        // Vertically the rows run: file name, crop values with the dont-reflow field, page range
        // with the center fields, then Show Page with short line, checkboxes and buttons, and
        // finally the output pane, which absorbs all extra height.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
                .add(layout.createSequentialGroup()
                    .add(layout.createParallelGroup(GroupLayout.BASELINE)
                        .add(jLabel1)
                        .add(pdfname, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .add(jButton1))
                    .add(2, 2, 2)
                    .add(layout.createParallelGroup(GroupLayout.LEADING)
                        .add(layout.createParallelGroup(GroupLayout.BASELINE)
                            .add(jLabel2)
                            .add(jLabel3)
                            .add(top, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .add(bottom, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .add(layout.createParallelGroup(GroupLayout.BASELINE)
                            .add(dontreflow, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .add(jLabel6)))
                    .addPreferredGap(LayoutStyle.RELATED)
                    .add(layout.createParallelGroup(GroupLayout.BASELINE)
                        .add(lastpage, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .add(jLabel5)
                        .add(jLabel7)
                        .add(center, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .add(jLabel4)
                        .add(jLabel8)
                        .add(line, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .add(firstpage, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addPreferredGap(LayoutStyle.RELATED)
                    .add(layout.createParallelGroup(GroupLayout.LEADING)
                        .add(layout.createParallelGroup(GroupLayout.BASELINE)
                            .add(jButton3)
                            .add(pageno, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .add(layout.createParallelGroup(GroupLayout.BASELINE)
                            .add(shortline, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .add(jLabel9)
                            .add(nonfiction)
                            .add(jButton4)
                            .add(jButton2)
                            .add(ragright)
                            .add(status)))
                    .addPreferredGap(LayoutStyle.RELATED)
                    .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 293, Short.MAX_VALUE))
        );

        // Forces the three fields to share one height, because they sit in different nested groups
        // of the crop row.
        layout.linkSize(new Component[] {bottom, dontreflow, top}, GroupLayout.VERTICAL);

        pack();
    }

    private String pdftohtml = null;
    private String lorsanex = null;
    private boolean haderror = false;
    /**
     * Working directory handed to exec in initXML; while it stays null the child runs in this
     * program's current directory.
     */
    private File pwd = null;
    public static boolean windows = false;
    /**
     * Page number set only for the duration of a Show Page click; while non-null, countargs counts
     * it and runpdfreflow adds a --print option.
     */
    private String savedpagenum = null;
    
    /**
     * Opens a file chooser limited to .pdf files and copies the chosen path into the document
     * field; cancelling leaves the field unchanged.
     */
    private void jButton1ActionPerformed(ActionEvent evt) {
        JFileChooser chooser = new JFileChooser();
        FileNameExtensionFilter filter = new FileNameExtensionFilter(
            "PDF Documents", "pdf");
        chooser.setFileFilter(filter);
        int returnVal = chooser.showOpenDialog(this);
        if(returnVal == JFileChooser.APPROVE_OPTION) {
            File file = chooser.getSelectedFile();
            pdfname.setText(file.getPath());
        }
    }

    private void alert(String msg) {
        JOptionPane.showMessageDialog(this, msg, "Alert", JOptionPane.ERROR_MESSAGE);
    }
    
    /**
     * Reads the stream as UTF-8 to its end, rejoining lines with newlines, and then replaces the
     * output area with the result. The read blocks until the child closes the stream, which
     * normally means it has exited. The finally block closes the stream even when reading fails,
     * and the IOException still reaches the caller.
     */
    private void printerror(InputStream istream) throws
            UnsupportedEncodingException, IOException {
        StringBuilder sb = new StringBuilder();

        try {
            BufferedReader idr = new BufferedReader(new InputStreamReader(istream, "UTF-8"));
            String s;
            while ((s = idr.readLine()) != null) {
                sb.append(s).append("\n");
            }
        } finally {
            istream.close();
        }

        output.setText(sb.toString());
    }

    
    /**
     * Joins the array with single spaces for the console log only; elements are not quoted, so
     * {"a", "b c"} prints as "a b c".
     */
    private String ats(String [] a) {
        int len = a.length;
        String s = "";
        
        for(int i = 0; i < len; ++i) {
            if(i > 0) {
                s += " ";
            }
            s += a[i];
        }
        return(s);
    }
        
    /**
     * Runs pdftohtml with -xml on the given PDF and returns its exit code, or -1 when starting or
     * waiting fails. Standard output and standard error are each drained on their own thread so
     * the child cannot block on a full pipe. Both threads are joined after waitFor, so er.haderror
     * is final by the time it is read.
     */
    private int initXML(String filepath) {

        int retval = -1;
        // a program directory given on the command line selects quiet mode
        boolean quiet = jdir.length() > 0;
        String[] cmd;

        if(quiet) {
            cmd = new String [4];
            // jdir is either empty or ends in a separator, so this gives either the bare name,
            // found through PATH, or a path inside the given directory.
            cmd[0] = jdir + "pdftohtml";
            cmd[1] = "-xml";
            cmd[2] = "-q";
            cmd[3] = filepath;
        } else {
            cmd = new String [3];
            cmd[0] = jdir + "pdftohtml";
            cmd[1] = "-xml";
            cmd[2] = filepath;
        }
        
        try {
            // Logs the PATH entry in front of the command, so the console line shows what the
            // child will see.
            String p = envp == null ? "" : envp[0] + " ";
            System.out.println(p + ats(cmd));
            // A non-null envp replaces the child's whole environment, so the child gets only the
            // PATH entry; a null envp makes it inherit this process's environment.
            Process process = Runtime.getRuntime().exec(cmd, envp, pwd);

            ReadIO ior = new ReadIO(process.getInputStream(), status);
            
            ReadErr er;
            // In quiet mode error text goes to a reader with no target area, so the output area
            // shows pdftohtml messages only when no directory was given.
            if(quiet) {
                er = new ReadErr(process.getErrorStream(), null);
            } else {
                er = new ReadErr(process.getErrorStream(), output);
            }

            Thread io = new Thread(ior);
            Thread err = new Thread(er);

            io.start();
            err.start();

            retval = process.waitFor();

            io.join();
            err.join();
            
            // haderror is updated only in non-quiet mode; in quiet mode it keeps whatever value it
            // already had, and the Reflow handler tests it after a zero exit code.
            if(quiet == false) {
                haderror = er.haderror;
            }

        } catch (IOException e) {
            alert("IO Alert:" + e.toString());
        } catch (InterruptedException e) {
            alert("IO Alert:" + e.toString());
        }

        return (retval);
    }

    /**
     * Returns null for an empty string, so the caller treats the option as absent. Otherwise it
     * parses the text and returns it in canonical form, for example "007" becomes "7". Invalid
     * text such as "12a" or " 5", since nothing is trimmed, shows an alert naming the value and
     * then rethrows, so the caller's counting stops at the first bad field.
     */
    String validint(String s, String err) throws NumberFormatException {
        Integer val;

        if (s.length() == 0) {
            return(null);
        }

        try {
            val = new Integer(s);
        } catch (NumberFormatException e) {
            alert(err + s);
            throw e;
        }

        return (val.toString());
    }

    /**
     * Option values captured by countargs and read back by runpdfreflow; a null string means the
     * option is left off the command line.
     */
    boolean useragright;
    boolean usenonfiction;
    String topnum;
    String bottomnum;
    String firstpagenum;
    String lastpagenum;
    String centernum;
    String shortlinenum;
    String dontreflowval;

    /**
     * Counts the command-line entries and, as it goes, stores each option value in the fields
     * above, so it must run before runpdfreflow fills the array. The count starts at 2 for the
     * program name and the XML path. For example, with Rag Right checked, Crop Top "50" and every
     * other field empty, it returns 4, for lorsanex, --ragright, --top=50 and the file. Each
     * condition that increments here must match one assignment in runpdfreflow, or the array would
     * be too short or keep null entries.
     */
    private int countargs() throws NumberFormatException {
        int args = 2;
                
        useragright = ragright.isSelected();
        if(useragright) {
            ++args;
        }
        usenonfiction = nonfiction.isSelected();
        if(usenonfiction) {
            ++args;
        }
        if(savedpagenum != null) {
            ++args;
        }
        
        topnum = validint(top.getText(), "Invalid Top Y value: ");
        if(topnum != null) {
            ++args;
        }
        
        bottomnum = validint(bottom.getText(), "Invalid Bottom Y value: ");
        if(bottomnum != null) {
            ++args;
        }
        
        firstpagenum = validint(firstpage.getText(), "Invalid First page: ");
        if(firstpagenum != null) {
            ++args;
        }
        
        lastpagenum = validint(lastpage.getText(), "Invalid Last page: ");
        if(lastpagenum != null) {
            ++args;
        }
        
        // The short line value is a percentage, so anything outside 0 to 100 is refused with an
        // alert and an exception that carries no message, because the alert already explained the
        // problem.
        shortlinenum = validint(shortline.getText(), "Invalid Short Line: ");
        if(shortlinenum != null) {
            int val = new Integer(shortlinenum);
            if((val < 0) || (val > 100)) {
                alert("Short Line must be between 0 and 100");
                throw new NumberFormatException();
                
            }
            ++args;
        }
        
        String centertmp = validint(center.getText(), "Invalid Center page: ");
        String linenum = validint(line.getText(), "Invalid Center line: ");

        // Center page and line must be given together; either one alone aborts the run.
        if((centertmp != null) && (linenum == null)) {
            alert("Missing Line number");
            throw new NumberFormatException();
        }

        if((centertmp == null) && (linenum != null)) {
            alert("Missing Center Page number");
            throw new NumberFormatException();
        }
        
        centernum = ((centertmp != null) && (linenum != null)) ? (centertmp + ":" + linenum) : null;
        if(centernum != null) {
            ++args;
        }
        
        // The don't-reflow ranges are only trimmed, not checked, and are passed to lorsanex as
        // typed; blank text counts as absent.
        dontreflowval = dontreflow.getText();
        if(dontreflowval != null) {
            dontreflowval = dontreflowval.trim();
            if(dontreflowval.length() == 0) {
                dontreflowval = null;
            }
        }
        if(dontreflowval != null) {
            ++args;
        }
        
        return(args);
    }
    
    /**
     * Builds the lorsanex command from the values countargs just stored, runs it on the XML file
     * and returns its exit code, or -1 if it could not start or the wait was interrupted. A
     * NumberFormatException from countargs leaves this method before any process starts.
     */
    private int runpdfreflow(String filepath) throws NumberFormatException {
        String[] cmd = new String[countargs()];
        int retval = -1;
        int arg = 0;
        
        // On Windows the bare executable name is used without jdir; elsewhere the optional program
        // directory prefixes it.
        if(windows) {
            cmd[arg++] = "lorsanex.exe";
        } else {
            cmd[arg++] = jdir + "lorsanex";
        }
        
        if (useragright) {
            cmd[arg++] = "--ragright";
        }
        
        if (usenonfiction) {
            cmd[arg++] = "--nonfiction";
        }
        
        if (savedpagenum != null) {
            cmd[arg++] = "--print=" + savedpagenum;
        }

        if (firstpagenum != null) {
            cmd[arg++] = "--first=" + firstpagenum;
        }

        if (lastpagenum != null) {
            cmd[arg++] = "--last=" + lastpagenum;
        }
        
        if (topnum != null) {
            cmd[arg++] = "--top=" + topnum;
        }
        
        if(bottomnum != null) {
            cmd[arg++] = "--bottom=" + bottomnum;
        }
        
        if(centernum != null) {
            cmd[arg++] = "--center=" + centernum;
        }
        
        if(shortlinenum != null) {
            cmd[arg++] = "--shortlines=" + shortlinenum;
        }
        
        if(dontreflowval != null) {
            cmd[arg++] = "--dontreflow=" + dontreflowval;
        }

        // The file path must come last and fills the final slot counted by the base of 2 in
        // countargs.
        cmd[arg++] = filepath;

        try {
            System.out.println(ats(cmd));
            // No working directory is passed, so lorsanex runs in this program's current directory
            // with the same environment rules as pdftohtml.
            Process process = Runtime.getRuntime().exec(cmd, envp);

            // The error stream is read to its end before waitFor, and its text replaces the output
            // area; this is where Show Page output and lorsanex messages appear.
            printerror(process.getErrorStream());

            retval = process.waitFor();
        } catch (IOException e) {
            alert("IO Alert:" + e.toString());
        } catch (InterruptedException e) {
            alert("IO Alert:" + e.toString());
        }
        
        return(retval);
    }

    /**
     * Diagnostic helper that prints and shows in alerts the names in the current directory, every
     * environment variable, and the environment passed to child processes.
     */
    private void test() {
        File dot = new File(".");
        String[] files = dot.list();
        String msg = "File in .: ";
        int i;
        
        for(i = 0; i < files.length; ++i) {
            msg += files[i] + " ";
        }
        System.out.println(msg);
        alert(msg);
        
        Map m = System.getenv();
        Object [] set = m.keySet().toArray();
        
        msg = "Env: ";
        for(i = 0; i < set.length; ++i) {
            Object key = set[i];
            msg += key + ":" + m.get(key) + " ";
        }
        System.out.println(msg);
        alert(msg);

        
        msg = "envp: ";
        for(i = 0; i < envp.length; ++i) {
            msg += envp[i] + " ";
        }
        System.out.println(msg);
        alert(msg);
    }
   
    /**
     * Environment for child processes; it stays null when PATH is unset, and then children inherit
     * the full environment.
     */
    private static String [] envp = null;
    private static String arg1 = null;
    /**
     * Directory prefix for the external programs: empty by default, or the single command-line
     * argument plus a separator.
     */
    private static String jdir = "";
    
    /**
     * Builds a one-entry environment holding the current PATH with one directory appended: the
     * given program directory, or "." when none was given. For example PATH "/usr/bin" with
     * argument "/opt/x" becomes "PATH=/usr/bin:/opt/x" on systems using ':' as the separator. It
     * must run after arg1 is set in main.
     */
    private static void setenv() {
        Map<String, String> m = System.getenv();
        ArrayList<String> s = new ArrayList<String>();
        String val;
        
        val = m.get("PATH");
        if(val != null) {
            String dir = arg1 == null ? "." : arg1;
            s.add("PATH=" + val + File.pathSeparator + dir);
            System.out.println(s.get(0));
        }
            
        if(s.size() != 0) {
            envp = new String[s.size()];
            envp[0] = s.get(0);
        }        
    }
       
    /**
     * Handles Reflow: checks that a PDF path is given and exists, derives the XML path, runs
     * pdftohtml only when needed, then runs lorsanex. Each failure shows an alert and stops before
     * lorsanex runs.
     */
    private void jButton2ActionPerformed(ActionEvent evt) {
        String filepath = pdfname.getText();
        int index = filepath.lastIndexOf(".");
        boolean needXML = true;

        if (filepath.length() == 0) {
            alert("Missing PDF Document.");
            output.setText("");
            return;
        }
        File f1 = new File(filepath);
        if (f1.exists() == false) {
            alert(filepath + " does not exist.");
            output.setText("");
            return;
        }

        // The XML name replaces the text after the last dot, so "/docs/book.pdf" becomes
        // "/docs/book.xml", and a path with no dot, such as "book", becomes "book.xml".
        String xml = (index < 0 ? filepath : filepath.substring(0, index)) + ".xml";
        File f2 = new File(xml);
        if(f2.exists()) {
            // An existing XML file is reused only when it is newer than the PDF; if the PDF
            // changes afterwards, the XML is regenerated.
            if(f2.lastModified() > f1.lastModified()) {
                needXML = false;
            }
        }
        
        if(needXML) {
            if (initXML(filepath) != 0) {
                alert("pdftohtml failed on " + filepath);
                return;
            }
            
            if(haderror) {
                alert("pdftohtml bad output on " + filepath);
                return;
            }
        }
        
        // Validation failures have already shown an alert inside countargs, so the exception is
        // only caught to end the click quietly.
        try {
            runpdfreflow(xml);
        } catch(NumberFormatException e) {
        }
    }

    private void pagenoActionPerformed(java.awt.event.ActionEvent evt) {
        
    }

    /**
     * Handles Show Page: the page number must parse as an integer, or an alert is shown and
     * nothing runs. It is then stored in savedpagenum for one full reflow run, which adds --print,
     * and cleared afterwards so later Reflow clicks run without it. The run is synchronous, so the
     * clear always follows the whole run.
     */
    private void jButton3ActionPerformed(ActionEvent evt) {
        String pagenum = pageno.getText();
        Integer val;
        
        try {
            val = new Integer(pagenum);
        } catch (NumberFormatException e) {
            alert("Invalid Page Number: " + pagenum);
            return;
        }
        
        savedpagenum = val.toString();
        jButton2ActionPerformed(evt);
        savedpagenum = null;
    }

    private void topActionPerformed(java.awt.event.ActionEvent evt) {
    }

    private void nonfictionActionPerformed(java.awt.event.ActionEvent evt) {
    }

    private HelpDialog help = null;
    private JTextField bottom;
    private JTextField center;
    private JTextField dontreflow;
    private JTextField firstpage;
    private JButton jButton1;
    private JButton jButton2;
    private JButton jButton3;
    private JButton jButton4;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JLabel jLabel5;
    private JLabel jLabel6;
    private JLabel jLabel7;
    private JLabel jLabel8;
    private JLabel jLabel9;
    private JScrollPane jScrollPane1;
    private JTextField lastpage;
    private JTextField line;
    private JCheckBox nonfiction;
    private JTextArea output;
    private JTextField pageno;
    private JTextField pdfname;
    private JCheckBox ragright;
    private JTextField shortline;
    private JLabel status;
    private JTextField top;

    /**
     * The first click only constructs the help dialog, non-modal, with this frame as its owner;
     * later clicks call setVisible(true) on the same instance, so at most one dialog is ever
     * created.
     */
    private void jButton4ActionPerformed(ActionEvent evt) {
        if (help == null) {
            help = new HelpDialog(this, false);
        } else {
            help.setVisible(true);
        }
    }

    /**
     * A single argument names the directory that holds pdftohtml and lorsanex; any other argument
     * count leaves jdir empty and the programs are found through PATH. setenv must run after that,
     * so the same directory is also appended to the child PATH.
     */
    public static void main(String[] args) {

        if(args.length == 1) {
            arg1 = args[0];
            jdir = arg1 + File.separator;
        }
        setenv();
        
        // If the system look and feel cannot be loaded, the exception is ignored and Swing keeps
        // its default look.
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (UnsupportedLookAndFeelException e) {
        } catch (ClassNotFoundException e) {
        } catch (InstantiationException e) {
        } catch (IllegalAccessException e) {
        }
        
        // The frame is created and shown on the event dispatch thread, as Swing requires.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                new uiframe().setVisible(true);                
            }
        });
    }
    
}
