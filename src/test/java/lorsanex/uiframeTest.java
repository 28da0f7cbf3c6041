/*
 * Opens the application's window once for all tests and drives it through its buttons from the
 * test thread, while each action runs on the event queue. Standard output is captured before main
 * starts, so enginecall can find any line beginning "lorsanex " that the window prints. clear
 * resets every field, every check box, the output area and that capture before each test. start
 * queues a click and flags when its action has ended; await and click poll the showing dialogs
 * until then, closing each alert and collecting its message. Each test then checks the alerts, the
 * output text and the engine call.
 */
package lorsanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives the window that uiframe.main opens, with pdftohtml and the lorsanex stand-in from stubs/
 * found on PATH.
 */
public class uiframeTest {

    /**
     * Shared by all tests; clear empties it, so it holds only what the current test printed.
     */
    static final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    static uiframe frame;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void open() throws Exception {
        // Redirected before main so nothing printed by the window is missed; autoflush makes each
        // println reach the buffer at once.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        uiframe.main(new String[0]);
        // main may return before its window is showing, so this polls every 20 ms until a showing
        // uiframe is found.
        while(frame == null) {
            Thread.sleep(20);
            for(Frame f : Frame.getFrames()) {
                if(f instanceof uiframe && f.isShowing()) {
                    frame = (uiframe) f;
                }
            }
        }
    }

    @Before
    public void clear() throws Exception {
        // Components are changed on the event queue, and invokeAndWait makes the reset finish
        // before the test touches them.
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                for(JTextField f : all(frame, JTextField.class)) {
                    f.setText("");
                }
                for(JCheckBox c : all(frame, JCheckBox.class)) {
                    c.setSelected(false);
                }
                // The marker lets tests tell that no run wrote to the output area.
                output().setText("untouched");
            }
        });
        printed.reset();
    }

    /**
     * Walks the tree depth first in component order; a match that is also a container is added and
     * then searched, so it comes before the matches inside it, which is the order get(0) relies
     * on.
     */
    static <T extends Component> java.util.List<T> all(Container c, Class<T> type) {
        java.util.List<T> found = new java.util.ArrayList<T>();
        for(Component k : c.getComponents()) {
            if(type.isInstance(k)) {
                found.add(type.cast(k));
            }
            if(k instanceof Container) {
                found.addAll(all((Container) k, type));
            }
        }
        return(found);
    }

    /**
     * Fields are found by their tooltips, so each tooltip string in these tests must match the
     * window's text exactly.
     */
    static JTextField field(String tooltip) {
        for(JTextField f : all(frame, JTextField.class)) {
            if(tooltip.equals(f.getToolTipText())) {
                return(f);
            }
        }
        throw new AssertionError("no field " + tooltip);
    }

    static AbstractButton button(String text) {
        for(AbstractButton b : all(frame, AbstractButton.class)) {
            if(text.equals(b.getText())) {
                return(b);
            }
        }
        throw new AssertionError("no button " + text);
    }

    static JTextArea output() {
        // The first text area in the frame's tree is taken as the output area.
        return(all(frame, JTextArea.class).get(0));
    }

    static AtomicBoolean start(final AbstractButton b) {
        final AtomicBoolean done = new AtomicBoolean();
        // invokeLater, not invokeAndWait: an action that opens a modal dialog stays inside doClick
        // until that dialog closes, and the test thread must stay free to find and close it. done
        // turns true only after doClick returns.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                b.doClick();
                done.set(true);
            }
        });
        return(done);
    }

    /** Waits for a shown dialog that holds a type, and gives it, or null once done is set. */
    static <T extends Component> T await(Class<T> type, AtomicBoolean done) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        // Gives up after 60 seconds.
        while(System.currentTimeMillis() < end) {
            for(Window w : Window.getWindows()) {
                // Only showing JDialogs are searched, so the main window is skipped even though it
                // holds the same component types.
                if(w instanceof JDialog && w.isShowing() && all(w, type).size() > 0) {
                    return(all(w, type).get(0));
                }
            }
            // done is checked after the scan, so a dialog still showing when the action ends is
            // returned before null.
            if(done.get()) {
                return(null);
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /** Clicks and waits till the action ends; gives the messages of the alerts it closed, or null. */
    static String click(AbstractButton b) throws Exception {
        AtomicBoolean done = start(b);
        String msgs = null;
        JOptionPane pane;
        // Disposing each alert ends its modal loop and lets the action go on to the next step; the
        // loop ends when await gives null after done. Two alerts "A" then "B" give "A\nB"; no
        // alert gives null.
        while((pane = await(JOptionPane.class, done)) != null) {
            msgs = (msgs == null ? "" : msgs + "\n") + pane.getMessage();
            final Window w = SwingUtilities.getWindowAncestor(pane);
            EventQueue.invokeAndWait(new Runnable() {
                public void run() {
                    w.dispose();
                }
            });
        }
        return(msgs);
    }

    File sample(String name) throws Exception {
        File pdf = new File(tmp.getRoot(), name);
        // Each test gets a fresh copy of the sample in its own temporary folder; an earlier copy
        // with the same name is replaced.
        Files.copy(uiframeTest.class.getResourceAsStream("sample.pdf"), pdf.toPath(),
            StandardCopyOption.REPLACE_EXISTING);
        return(pdf);
    }

    static String enginecall() throws Exception {
        // Takes the first line beginning "lorsanex "; null means no such line was printed, taken
        // by the tests to mean the engine did not run.
        for(String l : printed.toString("UTF-8").split("\n")) {
            if(l.startsWith("lorsanex ")) {
                return(l.trim());
            }
        }
        return(null);
    }

    @Test
    public void helpShowsAgainAfterItIsClosed() throws Exception {
        assertNull(click(button("Help")));
        HelpDialog help = null;
        for(Window w : Window.getWindows()) {
            if(w instanceof HelpDialog && w.isShowing()) {
                help = (HelpDialog) w;
            }
        }
        // The help text must come from the resource, so the phrase is checked in the window's text
        // area.
        assertTrue(all(help, JTextArea.class).get(0).getText().contains("Show page contents to discover line number"));
        final HelpDialog shown = help;
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                // A closing event is sent, as the window manager would send it, so the window's
                // own close operation runs.
                shown.dispatchEvent(new WindowEvent(shown, WindowEvent.WINDOW_CLOSING));
            }
        });
        assertFalse(help.isShowing());
        assertNull(click(button("Help")));
        assertTrue(help.isShowing());
        for(Window w : Window.getWindows()) {
            // One HelpDialog serves both clicks: the second click shows the hidden one again
            // rather than building another.
            assertTrue(w == help || !(w instanceof HelpDialog));
        }
        // Hidden again so the window stays out of the way of later tests.
        help.setVisible(false);
    }

    @Test
    public void openPutsTheApprovedFileAndCancelKeepsTheOld() throws Exception {
        final File pdf = sample("book.pdf");
        AtomicBoolean done = start(button("Open..."));
        final JFileChooser chooser = await(JFileChooser.class, done);
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                chooser.setSelectedFile(pdf);
                // approveSelection ends the chooser's modal loop as if its approve button were
                // pressed.
                chooser.approveSelection();
            }
        });
        // await gives null only once done is set, so this proves the action ended with no alert.
        assertNull(await(JOptionPane.class, done));
        assertEquals(pdf.getPath(), field("PDF Document to reflow").getText());

        done = start(button("Open..."));
        final JFileChooser again = await(JFileChooser.class, done);
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                again.cancelSelection();
            }
        });
        assertNull(await(JOptionPane.class, done));
        assertEquals(pdf.getPath(), field("PDF Document to reflow").getText());
    }

    @Test
    public void reflowChecksTheDocumentBeforeTheEngine() throws Exception {
        // An empty document field alerts before any other check.
        assertEquals("Missing PDF Document.", click(button("Reflow")));

        String missing = new File(tmp.getRoot(), "none.pdf").getPath();
        field("PDF Document to reflow").setText(missing);
        assertEquals(missing + " does not exist.", click(button("Reflow")));

        File text = tmp.newFile("text.pdf");
        Files.write(text.toPath(), "not a pdf\n".getBytes("UTF-8"));
        field("PDF Document to reflow").setText(text.getPath());
        // A file that is not a PDF passes the existence check and fails in pdftohtml, and the null
        // engine call shows lorsanex is not run after that.
        assertEquals("pdftohtml failed on " + text.getPath(), click(button("Reflow")));
        assertNull(enginecall());
    }

    @Test
    public void reflowJoinsParagraphsAndCropsHeadAndFooter() throws Exception {
        field("PDF Document to reflow").setText(sample("book.pdf").getPath());
        // With these bounds, text whose top is at most 100 or at least 1000 is dropped: the title
        // at top 69 and the page number at top 1104, both seen in showPageListsThePagesLines, are
        // gone, so the text starts at "Chapter One".
        field("Crop text less than or equal to this Y position").setText("100");
        field("Crop text greater than or equal to this Y position").setText("1000");
        assertNull(click(button("Reflow")));
        // Paragraphs are separated by one blank line; the second paragraph spans the page break
        // and comes out whole.
        assertEquals("Chapter One\n\n"
            + "The first paragraph starts here with an indent and runs on over a few lines of the page"
            + " until it comes to its end.\n\n"
            + "A second paragraph is set in the same way, and it goes on over the break between the"
            + " first and the second page of this small document, so that the reader sees it joined.\n\n"
            + "The last paragraph is a short one that ends here.\n", output().getText());
    }

    @Test
    public void showPageListsThePagesLines() throws Exception {
        field("PDF Document to reflow").setText(sample("book.pdf").getPath());
        // A page number that does not parse is refused before the engine runs.
        field("Page number to be show").setText("x1");
        assertEquals("Invalid Page Number: x1", click(button("Show Page")));
        assertNull(enginecall());

        field("Page number to be show").setText("1");
        assertNull(click(button("Show Page")));
        String[] lines = output().getText().split("\n");
        // Page 1 is listed uncropped: nine lines, each with its number, top, left and text.
        assertEquals(9, lines.length);
        assertEquals("1  top=69 left=108  THE SAMPLE BOOK", lines[0]);
        assertEquals("2  top=129 left=410  Chapter One", lines[1]);
        assertEquals("9  top=1104 left=450  1", lines[8]);
    }

    @Test
    public void badOptionsAlertAndRunNothing() throws Exception {
        // Each row holds a field's tooltip, the value typed into it, and the alert expected.
        String[][] cases = {
            {"Crop text less than or equal to this Y position", "abc", "Invalid Top Y value: abc"},
            {"Cutoff in percentage for end of paragraph (0-100). Using 0 gives a good default value.", "101",
                "Short Line must be between 0 and 100"},
            {"Page with centered line", "1", "Missing Line number"},
            {"Line number of centered text", "2", "Missing Center Page number"},
        };
        for(String[] c : cases) {
            // The @Before reset runs once for the whole method, so it is called again for each
            // case.
            clear();
            field("PDF Document to reflow").setText(sample("book.pdf").getPath());
            field(c[0]).setText(c[1]);
            assertEquals(c[2], click(button("Reflow")));
            // The output left as it was and no engine call show that the checks run before
            // anything is started.
            assertEquals("untouched", output().getText());
            assertNull(enginecall());
        }
    }

    @Test
    public void everyOptionReachesTheEngineOnceWithTheInputLast() throws Exception {
        File pdf = sample("book.pdf");
        field("PDF Document to reflow").setText(pdf.getPath());
        field("Crop text less than or equal to this Y position").setText("100");
        field("Crop text greater than or equal to this Y position").setText("1000");
        field("First page to reflow (default is 1)").setText("1");
        field("Last page to reflow (default is last page of document)").setText("2");
        // The spaces around 2 are not in the expected --dontreflow=2, so the value reaches the
        // engine trimmed.
        field("Page ranges to not reflow, ie 1,3-5,12-15").setText(" 2 ");
        field("Page with centered line").setText("1");
        field("Line number of centered text").setText("2");
        field("Cutoff in percentage for end of paragraph (0-100). Using 0 gives a good default value.").setText("0");
        field("Page number to be show").setText("2");
        button("Rag Right").setSelected(true);
        button("Nonfiction").setSelected(true);
        // Show Page sends every option along with --print.
        assertNull(click(button("Show Page")));

        String[] cmd = enginecall().split(" ");
        String[] flags = {"--ragright", "--nonfiction", "--print=2", "--first=1", "--last=2", "--top=100",
            "--bottom=1000", "--center=1:2", "--shortlines=0", "--dontreflow=2"};
        // The two extra words are the program name and the input file; each flag must appear
        // exactly once, in any order.
        assertEquals(flags.length + 2, cmd.length);
        for(String f : flags) {
            int n = 0;
            for(String a : cmd) {
                n += a.equals(f) ? 1 : 0;
            }
            assertEquals(f, 1, n);
        }
        // The engine is given the XML file beside the PDF, so book.pdf becomes book.xml, as the
        // last argument.
        assertEquals(pdf.getPath().replaceAll("pdf$", "xml"), cmd[cmd.length - 1]);
        // Even with --top=100 set, the page listing still begins with the title at top 69.
        assertTrue(output().getText().startsWith("1  top=69 left=108  THE SAMPLE BOOK\n"));
    }

    @Test
    public void anXmlNewerThanItsPdfIsUsedAsItIs() throws Exception {
        File pdf = sample("book.pdf");
        File xml = new File(tmp.getRoot(), "book.xml");
        Files.write(xml.toPath(), ("<pdf2xml><page number=\"1\">"
            + "<text top=\"10\" left=\"20\" width=\"30\" height=\"12\" font=\"0\">kept</text>"
            + "</page></pdf2xml>").getBytes("UTF-8"));
        // The XML is made 10 seconds newer than the PDF, and the output shows only its own "kept"
        // line, so that file is read as written rather than made again from the PDF.
        xml.setLastModified(pdf.lastModified() + 10000);
        field("PDF Document to reflow").setText(pdf.getPath());
        field("Page number to be show").setText("1");
        assertNull(click(button("Show Page")));
        assertEquals("1  top=10 left=20  kept\n", output().getText());
    }
}
