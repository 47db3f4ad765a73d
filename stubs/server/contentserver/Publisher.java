/*
 * The content server stand-in's publications (see ContentServer): the previous, the current and
 * the next month, each day with its saints and a menu of every item type, the month's special menu
 * and cover, the general resources, and the files they name, made from this data when asked.
 */
package contentserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public final class Publisher {

    /** The item groups of the back office, by type. */
    public static final int PDF = 1250, MENU = 1251, HTML = 1252, MP3 = 1253, ART_COMMENTARY = 444700;

    static final String CHANNEL = "mediaChannels/ANDROID/FR/";
    static final String COVER = "cover.jpg";

    public static final class Month {
        public final int year, number;
        public final String name;
        public volatile long updated;

        Month(int year, int number, long updated) {
            this.year = year;
            this.number = number;
            this.updated = updated;
            Calendar calendar = Calendar.getInstance();
            calendar.set(year, number - 1, 1);
            this.name = new SimpleDateFormat("MMMM", Locale.FRANCE).format(calendar.getTime());
        }

        public String subChannel() {
            return year + "_" + number;
        }

        public String productId() {
            return "ralrilia_fr_" + year + "_" + number;
        }

        int days() {
            Calendar calendar = Calendar.getInstance();
            calendar.set(year, number - 1, 1);
            return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        }
    }

    /** A file it holds: what it shows, by its path. */
    private static final class Entry {
        final String title, text;

        Entry(String title, String text) {
            this.title = title;
            this.text = text;
        }
    }

    public final List<Month> months = new ArrayList<>();
    private final List<String> mSaints;
    private final Map<String, Entry> mFiles = new ConcurrentHashMap<>();

    Publisher(List<String> saints) {
        mSaints = saints;
        long now = System.currentTimeMillis();
        for (int offset = -1; offset <= 1; offset++) {
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            calendar.add(Calendar.MONTH, offset);
            Month month = new Month(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, now);
            months.add(month);
            monthContent(month);
        }
        for (String path : generalPaths()) {
            mFiles.put(path, new Entry("Ralrilia", "ressource commune"));
        }
    }

    public Month find(String name, int year) {
        for (Month month : months) {
            if (month.year == year && month.name.equalsIgnoreCase(name)) {
                return month;
            }
        }
        return null;
    }

    /**
     * Publishes a new version of the month: its files get a new time.
     */
    public void update(Month month) {
        month.updated = System.currentTimeMillis();
    }

    /** The answer of listPublicationPubliee. */
    Map<String, Object> monthList() {
        List<Object> list = new ArrayList<>();
        for (Month month : months) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("vol", month.year - 1999);
            item.put("no", month.number);
            item.put("month", month.name.substring(0, 1).toUpperCase(Locale.FRANCE) + month.name.substring(1));
            item.put("monthNum", month.number);
            item.put("year", month.year);
            item.put("android_product_id", month.productId());
            item.put("coverFile", COVER);
            item.put("coverName", coverName(month));
            item.put("focusXpos", 0.5f);
            item.put("focusYpos", 0.3f);
            item.put("coverUpdatedOnTimeStamp", month.updated);
            item.put("updatedOnTimeStamp", month.updated);
            list.add(item);
        }
        return Collections.singletonMap("publicationPubliees", Collections.singletonMap("publicationPubliee", list));
    }

    /** The answer of listPublicationChilds for the month: its days, special menu and cover. */
    Map<String, Object> monthContent(Month month) {
        List<Object> elements = new ArrayList<>();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        for (int day = 1; day <= month.days(); day++) {
            long id = month.year * 10000L + month.number * 100L + day;
            Calendar calendar = Calendar.getInstance();
            calendar.clear();
            calendar.set(month.year, month.number - 1, day);
            Map<String, Object> element = element(id, "DAY", day + " " + month.name);
            element.put("name", mSaints.get(day - 1));
            element.put("dateElement", dateFormat.format(calendar.getTime()));
            element.put("items", items(
                    item(month, id * 100 + 1, HTML, 1, "Prière du matin", "matin.html",
                            item(month, id * 100 + 11, HTML, 1, "Acte d'offrande", "offrande.html"),
                            item(month, id * 100 + 12, PDF, 2, "Méditation du matin", "meditation_matin.pdf")),
                    item(month, id * 100 + 2, HTML, 2, "Lecture du jour", "lecture.html"),
                    item(month, id * 100 + 3, PDF, 3, "Méditation", "meditation.pdf",
                            item(month, id * 100 + 31, HTML, 1, "Prière après la méditation", "apres_meditation.html")),
                    item(month, id * 100 + 4, MP3, 4, "Chant du jour", "chant.mp3"),
                    item(month, id * 100 + 5, MENU, 5, "Litanies", null,
                            item(month, id * 100 + 51, HTML, 1, "Litanies de la Vierge", "litanies_vierge.html"),
                            item(month, id * 100 + 52, MENU, 2, "Autres litanies", null,
                                    item(month, id * 100 + 521, HTML, 1, "Litanies des saints", "litanies_saints.html"))),
                    item(month, id * 100 + 6, MENU, 6, "Psaumes chantés", null,
                            item(month, id * 100 + 61, MP3, 1, "Psaume 22", "psaume_22.mp3"),
                            item(month, id * 100 + 62, MP3, 2, "Psaume 121", "psaume_121.mp3")),
                    item(month, id * 100 + 7, ART_COMMENTARY, 7, "L'œuvre du mois", "oeuvre.jpg"),
                    item(month, id * 100 + 8, HTML, 8, "Prière du soir", "soir.html")));
            elements.add(element);
        }

        long specialId = month.year * 10000L + month.number * 100L;
        Map<String, Object> special = element(specialId, "SPM", "Autres rubriques");
        special.put("items", items(
                item(month, specialId * 100 + 1, HTML, 1, "Prière pour le mois", "priere_du_mois.html"),
                item(month, specialId * 100 + 2, PDF, 2, "Calendrier liturgique", "calendrier.pdf"),
                item(month, specialId * 100 + 3, MP3, 3, "Hymne du mois", "hymne.mp3"),
                item(month, specialId * 100 + 4, MENU, 4, "Neuvaines", null,
                        item(month, specialId * 100 + 41, HTML, 1, "Neuvaine à saint Joseph", "neuvaine.html")),
                item(month, specialId * 100 + 5, ART_COMMENTARY, 5, "L'œuvre du mois", "oeuvre.jpg")));
        elements.add(special);

        Map<String, Object> cover = element(specialId + 99, "COV", "Couverture");
        cover.put("name", coverName(month));
        cover.put("description", "<p>La couverture du numéro de " + month.name + " " + month.year + ".</p>");
        Map<String, Object> piece = new LinkedHashMap<>();
        piece.put("name", COVER);
        piece.put("focusXpos", 0.5f);
        piece.put("focusYpos", 0.3f);
        cover.put("pieceJointes", Collections.singletonMap("pieceJointe", Collections.singletonList(piece)));
        elements.add(cover);
        mFiles.put(CHANNEL + month.subChannel() + "/images/" + COVER, new Entry(coverName(month), ""));

        return Collections.singletonMap("publications", Collections.singletonMap("publication",
                Collections.singletonMap("elements", Collections.singletonMap("element", elements))));
    }

    /** The answer of getFontsFilePath2: the resources every month shares. */
    Map<String, Object> generalResources() {
        List<Object> paths = new ArrayList<>();
        for (String path : generalPaths()) {
            paths.add(Collections.singletonMap("path", path));
        }
        return Collections.singletonMap("ressourceHtmls", Collections.singletonMap("ressourceHtml", paths));
    }

    private static List<String> generalPaths() {
        return Arrays.asList(CHANNEL + "general/html/commun.css", CHANNEL + "general/images/logo.png");
    }

    private static String coverName(Month month) {
        return "Couverture de " + month.name + " " + month.year;
    }

    private static Map<String, Object> element(long id, String type, String label) {
        Map<String, Object> element = new LinkedHashMap<>();
        element.put("id", id);
        element.put("typeElement", type);
        element.put("libelle", label);
        return element;
    }

    @SafeVarargs
    private static Map<String, Object> items(Map<String, Object>... items) {
        return Collections.singletonMap("item", Arrays.asList(items));
    }

    /**
     * One item of a menu; the file it names is held under its folder in the month's channel.
     */
    @SafeVarargs
    private final Map<String, Object> item(Month month, long id, int group, int order, String title, String fileName,
                                           Map<String, Object>... children) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("id", id);
        item.put("libelle", title);
        item.put("ordre", order);
        item.put("updatedOnTimeStamp", month.updated);
        item.put("itemGroup", Collections.singletonMap("id", group));
        String folder = CHANNEL + month.subChannel() + "/";
        if (group == MP3 || group == ART_COMMENTARY) {
            item.put("description", "<p>" + title + " : commentaire du numéro de " + month.name + ".</p>");
        }
        if (fileName != null) {
            item.put("fileName", fileName);
            String type = group == MP3 ? "mp3/" : group == PDF ? "pdf/" : group == ART_COMMENTARY ? "images/" : "html/";
            mFiles.putIfAbsent(folder + type + fileName, new Entry(title, "Texte de « " + title + " » pour le mois de " + month.name + "."));
        }
        if (group == HTML) {
            item.put("cssList", Collections.singletonMap("css", Collections.singletonList(resource(month, "priere.css"))));
            item.put("imgList", Collections.singletonMap("img", Collections.singletonList(resource(month, "ornement.png"))));
            mFiles.putIfAbsent(folder + "html/priere.css", new Entry("style", ""));
            mFiles.putIfAbsent(folder + "html/ornement.png", new Entry("ornement", ""));
        }
        if (children.length > 0) {
            item.put("items", items(children));
        }
        return item;
    }

    private static Map<String, Object> resource(Month month, String fileName) {
        Map<String, Object> resource = new LinkedHashMap<>();
        resource.put("fileName", fileName);
        resource.put("updatedOnTimeStamp", month.updated);
        return resource;
    }

    // ---------------------------------------------------------------- the files

    /**
     * The file at the path, made from what it shows; null for a path it does not hold.
     */
    byte[] content(String path) {
        Entry entry = mFiles.get(path);
        if (entry == null) {
            return null;
        }
        String extension = path.substring(path.lastIndexOf('.') + 1);
        switch (extension) {
            case "html":
                return ("<html><head><meta charset=\"utf-8\"><link rel=\"stylesheet\" href=\"priere.css\"></head><body>"
                        + "<h1>" + entry.title + "</h1><p>" + entry.text + "</p><img src=\"ornement.png\"></body></html>")
                        .getBytes(StandardCharsets.UTF_8);
            case "css":
                return "body { font-family: serif; margin: 1em; } h1 { color: #7a1f3d; }".getBytes(StandardCharsets.UTF_8);
            case "pdf":
                return pdf(entry.title);
            case "mp3":
                return mp3(2);
            case "jpg":
                return path.endsWith(COVER) ? image(path, 600, 800, "jpg") : image(path, 800, 600, "jpg");
            default:
                return image(path, path.contains("/general/") ? 256 : 64, path.contains("/general/") ? 256 : 64, "png");
        }
    }

    static String mimeType(String path) {
        if (path.endsWith(".html")) return "text/html; charset=utf-8";
        if (path.endsWith(".css")) return "text/css";
        if (path.endsWith(".pdf")) return "application/pdf";
        if (path.endsWith(".mp3")) return "audio/mpeg";
        if (path.endsWith(".jpg")) return "image/jpeg";
        return "image/png";
    }

    /**
     * An image of one colour, taken from the name, with a lighter disc in its middle.
     */
    static byte[] image(String name, int width, int height, String format) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        Color color = new Color(Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.5f, 0.7f));
        graphics.setColor(color);
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(color.brighter());
        int size = Math.min(width, height) / 2;
        graphics.fillOval((width - size) / 2, (height - size) / 2, size, size);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, format, out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /**
     * A one-page PDF that shows the title.
     */
    static byte[] pdf(String title) {
        String text = title.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
        String stream = "BT /F1 24 Tf 72 760 Td (" + text + ") Tj ET";
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + stream.getBytes(StandardCharsets.ISO_8859_1).length + " >>\nstream\n" + stream + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.length; i++) {
            offsets.add(pdf.toString().getBytes(StandardCharsets.ISO_8859_1).length);
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.toString().getBytes(StandardCharsets.ISO_8859_1).length;
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            pdf.append(String.format("%010d 00000 n \n", offset));
        }
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /**
     * Seconds of silence as MPEG-1 layer III frames at 128 kbit/s, 44.1 kHz.
     */
    static byte[] mp3(int seconds) {
        int frameLength = 144 * 128000 / 44100;
        int frames = seconds * 44100 / 1152;
        byte[] data = new byte[frames * frameLength];
        for (int frame = 0; frame < frames; frame++) {
            int at = frame * frameLength;
            data[at] = (byte) 0xFF;
            data[at + 1] = (byte) 0xFB;
            data[at + 2] = (byte) 0x90;
            data[at + 3] = (byte) 0xC4;
        }
        return data;
    }
}
