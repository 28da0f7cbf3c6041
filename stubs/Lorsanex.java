/*
 * Stand-in for the lorsanex reflow engine, which no registry serves. It reads the XML that
 * pdftohtml -xml writes and reflows its paragraphs, or lists one page's lines with --print. All it
 * says goes to standard error; it exits 0, or 1 after a message on input it can't use.
 */
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Lorsanex {

    static class Line {
        int top;
        int left;
        int right;
        int height;
        String text;

        int middle() {
            return((left + right) / 2);
        }
    }

    static final Pattern PAGE = Pattern.compile("<page\\s+number=\"(\\d+)\"[^>]*>(.*?)</page>", Pattern.DOTALL);
    static final Pattern TEXT = Pattern.compile(
        "<text\\s+top=\"(-?\\d+)\"\\s+left=\"(-?\\d+)\"\\s+width=\"(-?\\d+)\"\\s+height=\"(-?\\d+)\"[^>]*>(.*?)</text>",
        Pattern.DOTALL);

    boolean ragright = false;
    boolean nonfiction = false;
    Integer print = null;
    Integer first = null;
    Integer last = null;
    Integer top = null;
    Integer bottom = null;
    String center = null;
    int shortlines = 0;
    Set<Integer> dontreflow = new HashSet<Integer>();
    String input = null;
    /** Each page's pieces of text, by page number. */
    TreeMap<Integer, List<Line>> pages = new TreeMap<Integer, List<Line>>();
    PrintStream err;

    public static void main(String[] args) throws IOException {
        Lorsanex l = new Lorsanex();
        l.err = new PrintStream(new FileOutputStream(FileDescriptor.err), true, "UTF-8");
        try {
            l.options(args);
            l.read();
            if(l.print != null) {
                l.print();
            } else {
                l.reflow();
            }
        } catch (IllegalArgumentException e) {
            l.err.println("lorsanex: " + e.getMessage());
            System.exit(1);
        }
    }

    void options(String[] args) {
        for(String a : args) {
            if(!a.startsWith("--")) {
                input = a;
                continue;
            }
            int eq = a.indexOf('=');
            String name = eq < 0 ? a.substring(2) : a.substring(2, eq);
            String val = eq < 0 ? null : a.substring(eq + 1);
            if(name.equals("ragright")) {
                ragright = true;
            } else if(name.equals("nonfiction")) {
                nonfiction = true;
            } else if(name.equals("print")) {
                print = number(a, val);
            } else if(name.equals("first")) {
                first = number(a, val);
            } else if(name.equals("last")) {
                last = number(a, val);
            } else if(name.equals("top")) {
                top = number(a, val);
            } else if(name.equals("bottom")) {
                bottom = number(a, val);
            } else if(name.equals("shortlines")) {
                shortlines = number(a, val);
            } else if(name.equals("center") && val != null && val.matches("\\d+:\\d+")) {
                center = val;
            } else if(name.equals("dontreflow") && val != null) {
                ranges(a, val);
            } else {
                throw new IllegalArgumentException("bad option " + a);
            }
        }
        if(input == null) {
            throw new IllegalArgumentException("usage: lorsanex [options] file.xml");
        }
    }

    static int number(String option, String val) {
        try {
            return(Integer.parseInt(val));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("bad number in " + option);
        }
    }

    /** Reads page ranges such as 1,3-5,12-15. */
    void ranges(String option, String val) {
        for(String r : val.split(",")) {
            Matcher m = Pattern.compile("\\s*(\\d+)\\s*(?:-\\s*(\\d+)\\s*)?").matcher(r);
            if(!m.matches()) {
                throw new IllegalArgumentException("can't read page ranges in " + option);
            }
            int from = Integer.parseInt(m.group(1));
            int to = m.group(2) == null ? from : Integer.parseInt(m.group(2));
            if(to < from) {
                throw new IllegalArgumentException("can't read page ranges in " + option);
            }
            for(int p = from; p <= to; ++p) {
                dontreflow.add(p);
            }
        }
    }

    void read() {
        String xml;
        try {
            xml = new String(Files.readAllBytes(Paths.get(input)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalArgumentException("can't read " + input);
        }
        Matcher pm = PAGE.matcher(xml);
        while(pm.find()) {
            List<Line> pieces = new ArrayList<Line>();
            Matcher tm = TEXT.matcher(pm.group(2));
            while(tm.find()) {
                Line l = new Line();
                l.top = Integer.parseInt(tm.group(1));
                l.left = Integer.parseInt(tm.group(2));
                l.right = l.left + Integer.parseInt(tm.group(3));
                l.height = Integer.parseInt(tm.group(4));
                l.text = unescape(tm.group(5).replaceAll("<[^>]*>", ""));
                pieces.add(l);
            }
            pages.put(Integer.parseInt(pm.group(1)), pieces);
        }
        if(pages.isEmpty()) {
            throw new IllegalArgumentException("no pages in " + input);
        }
    }

    static String unescape(String s) {
        Matcher m = Pattern.compile("&#(x?)([0-9a-fA-F]+);").matcher(s);
        StringBuffer sb = new StringBuffer();
        while(m.find()) {
            int c = Integer.parseInt(m.group(2), m.group(1).length() > 0 ? 16 : 10);
            m.appendReplacement(sb, Matcher.quoteReplacement(new String(Character.toChars(c))));
        }
        m.appendTail(sb);
        return(sb.toString().replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
            .replace("&apos;", "'").replace("&amp;", "&"));
    }

    /**
     * The lines of a page, top down: pieces with the same top form one line, left to right. With
     * crop set, text whose top is at most --top or at least --bottom is dropped.
     */
    List<Line> lines(int page, boolean crop) {
        List<Line> pieces = new ArrayList<Line>(pages.get(page));
        pieces.sort(Comparator.comparingInt((Line l) -> l.left));
        TreeMap<Integer, Line> bytop = new TreeMap<Integer, Line>();
        for(Line p : pieces) {
            if(crop && ((top != null && p.top <= top) || (bottom != null && p.top >= bottom))) {
                continue;
            }
            Line l = bytop.get(p.top);
            if(l == null) {
                l = new Line();
                l.top = p.top;
                l.left = p.left;
                l.text = "";
                bytop.put(p.top, l);
            }
            l.right = Math.max(l.right, p.right);
            l.height = Math.max(l.height, p.height);
            l.text = l.text + " " + p.text;
        }
        List<Line> lines = new ArrayList<Line>();
        for(Line l : bytop.values()) {
            l.text = l.text.replaceAll("\\s+", " ").trim();
            if(l.text.length() > 0) {
                lines.add(l);
            }
        }
        return(lines);
    }

    void print() {
        if(!pages.containsKey(print)) {
            throw new IllegalArgumentException("page " + print + " is not in " + input);
        }
        int n = 0;
        for(Line l : lines(print, false)) {
            err.println(++n + "  top=" + l.top + " left=" + l.left + "  " + l.text);
        }
    }

    static int margin(List<Line> lines) {
        int margin = Integer.MAX_VALUE;
        for(Line l : lines) {
            margin = Math.min(margin, l.left);
        }
        return(margin);
    }

    void reflow() {
        int from = first == null ? pages.firstKey() : first;
        int to = last == null ? pages.lastKey() : last;
        List<Integer> chosen = new ArrayList<Integer>(pages.subMap(from, true, to, true).keySet());

        // The text's width is the widest line, measured from its page's left margin.
        TreeMap<Integer, List<Line>> cropped = new TreeMap<Integer, List<Line>>();
        int width = 0;
        for(int p : chosen) {
            List<Line> lines = lines(p, true);
            cropped.put(p, lines);
            int margin = margin(lines);
            for(Line l : lines) {
                width = Math.max(width, l.right - margin);
            }
        }
        int cutoff = width * (shortlines == 0 ? 80 : shortlines) / 100;

        int middle = -1;
        if(center != null) {
            String[] pl = center.split(":");
            int page = Integer.parseInt(pl[0]);
            int line = Integer.parseInt(pl[1]);
            List<Line> lines = pages.containsKey(page) ? lines(page, false) : new ArrayList<Line>();
            if(line < 1 || line > lines.size()) {
                throw new IllegalArgumentException("no line " + line + " on page " + page);
            }
            middle = lines.get(line - 1).middle();
        }

        List<String> blocks = new ArrayList<String>();
        StringBuilder para = new StringBuilder();
        boolean ends = true;
        Line prev = null;
        for(int p : chosen) {
            List<Line> lines = cropped.get(p);
            int margin = margin(lines);
            if(dontreflow.contains(p)) {
                flush(blocks, para);
                StringBuilder sb = new StringBuilder();
                for(Line l : lines) {
                    sb.append(l.text).append("\n");
                }
                if(sb.length() > 0) {
                    blocks.add(sb.toString().trim());
                }
                ends = true;
                continue;
            }
            for(Line l : lines) {
                int tol = l.height / 2;
                boolean indent = l.left > margin + tol;
                boolean centred = indent && middle >= 0 && Math.abs(l.middle() - middle) <= l.height;
                boolean gap = nonfiction && prev != null && l.top - (prev.top + prev.height) > prev.height * 3 / 2;
                if(ends || indent || gap) {
                    flush(blocks, para);
                }
                para.append(l.text).append(" ");
                ends = centred || (!ragright && l.right - margin < cutoff);
                prev = l;
            }
            prev = null;
        }
        flush(blocks, para);
        err.print(String.join("\n\n", blocks));
        err.println();
    }

    static void flush(List<String> blocks, StringBuilder para) {
        if(para.toString().trim().length() > 0) {
            blocks.add(para.toString().trim());
        }
        para.setLength(0);
    }
}
