/*
 * Stands for: the content server the theme code reads over Retrofit
 * (theme/content/loader/ThemeContentLoader.ThemeService): splash settings and images, tutorial
 * settings and images, and the cross-promotion list.
 *
 * Recognises the path shapes written in plain in ThemeService:
 *   {pkg}/splash/splash.json                                  -> splash settings (DeviceState)
 *   {pkg}/splash/{version}/{country}/{density}/{file}         -> a PNG made at run time
 *   {pkg}/tutorial/{major}.{minor}/{country}/tutorial.json    -> tutorial settings (TutorialSettings)
 *   {pkg}/tutorial/{major}.{minor}/{country}/{density}/{file} -> a PNG made at run time
 *   {pkg}/crossref/{country}/cross.json                       -> cross-promoted apps (CrossReference list)
 *   {pkg}/crossref/{country}/icons/{file}.png                 -> their icons (links in cross.json)
 * The documents are built from the stand-in's settings (the "content" section of the home file,
 * or the defaults below) and from the request (package, country, version).
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

/**
 * Answers GET requests by matching the trailing path segments against six shapes, tried in order.
 * It returns JSON built from its public settings lists or a PNG from png(), and counts each kind
 * of hit in an atomic counter. Any other method or path gets null. configure() replaces the
 * defaults, and the lists it fills are plain ArrayLists with no locking. Image sizes start from a
 * 9:16 portrait or 16:9 landscape base multiplied by densityScale(). The image links in cross.json
 * point back to this server's own icons path beside the requested document.
 */
public final class ContentServer implements ProxyServer.StandIn {

    /** Splash settings. */
    public volatile boolean splashEnabled = true;
    public volatile int splashVersion = 1;
    public final List<String> splashIds = new ArrayList<>(List.of("1"));
    public final List<String> orientations = new ArrayList<>(List.of("portrait", "landscape"));
    public final List<String> densities = new ArrayList<>(List.of("mdpi", "hdpi", "xhdpi", "xxhdpi"));
    /** Tutorial page names, in order; each becomes a title entry and an image entry. */
    public final List<String> tutorialPages = new ArrayList<>(List.of("welcome", "alarm", "cameras"));
    /** Cross-promoted applications: package name and title. */
    public final List<String[]> crossApps = new ArrayList<>();

    public final AtomicInteger splashHits = new AtomicInteger();
    public final AtomicInteger tutorialHits = new AtomicInteger();
    public final AtomicInteger crossHits = new AtomicInteger();
    public final AtomicInteger fileHits = new AtomicInteger();

    public ContentServer() {
        crossApps.add(new String[] {"com.example.standin.weather", "Weather"});
        crossApps.add(new String[] {"com.example.standin.tv", "TV"});
    }

    /** Reads the optional "content" section of the home file. */
    void configure(JsonObject content) {
        if (content == null) {
            return;
        }
        if (content.has("splashEnabled")) {
            splashEnabled = content.get("splashEnabled").getAsBoolean();
        }
        if (content.has("splashVersion")) {
            splashVersion = content.get("splashVersion").getAsInt();
        }
        if (content.has("tutorialPages")) {
            tutorialPages.clear();
            for (JsonElement e : content.getAsJsonArray("tutorialPages")) {
                tutorialPages.add(e.getAsString());
            }
        }
        if (content.has("crossApps")) {
            crossApps.clear();
            for (JsonElement e : content.getAsJsonArray("crossApps")) {
                JsonObject o = e.getAsJsonObject();
                crossApps.add(new String[] {o.get("packageName").getAsString(), o.get("title").getAsString()});
            }
        }
    }

    @Override
    public String name() {
        return "content";
    }

    @Override
    public Http.Response serve(Http.Request r) throws IOException {
        if (!r.isGet()) {
            return null;
        }
        String[] seg = r.path.split("/");
        int n = seg.length;
        // {pkg}/splash/splash.json
        if (n >= 3 && seg[n - 1].equals("splash.json") && seg[n - 2].equals("splash")) {
            splashHits.incrementAndGet();
            ProxyServer.log("content splash.json");
            return Http.Response.json(splashSettings().toString());
        }
        // {pkg}/splash/{version}/{country}/{density}/{file}
        if (n >= 6 && seg[n - 5].equals("splash") && seg[n - 4].matches("\\d+")) {
            fileHits.incrementAndGet();
            ProxyServer.log("content splash image");
            boolean land = seg[n - 1].contains("landscape");
            int scale = densityScale(seg[n - 2]);
            return Http.Response.bytes("image/png", png(land ? 160 * scale : 90 * scale, land ? 90 * scale : 160 * scale,
                    seg[n - 1].hashCode()));
        }
        // {pkg}/tutorial/{major}.{minor}/{country}/tutorial.json
        if (n >= 4 && seg[n - 1].equals("tutorial.json") && seg[n - 4].equals("tutorial")) {
            tutorialHits.incrementAndGet();
            ProxyServer.log("content tutorial.json");
            return Http.Response.json(tutorialSettings(seg[n - 2]).toString());
        }
        // {pkg}/tutorial/{major}.{minor}/{country}/{density}/{file}
        if (n >= 5 && seg[n - 5].equals("tutorial") && seg[n - 4].matches("\\d+\\.\\d+")) {
            fileHits.incrementAndGet();
            ProxyServer.log("content tutorial image");
            int scale = densityScale(seg[n - 2]);
            return Http.Response.bytes("image/png", png(90 * scale, 160 * scale, seg[n - 1].hashCode()));
        }
        // {pkg}/crossref/{country}/cross.json
        if (n >= 3 && seg[n - 1].equals("cross.json") && seg[n - 3].equals("crossref")) {
            crossHits.incrementAndGet();
            ProxyServer.log("content cross.json");
            return Http.Response.json(crossReferences(r).toString());
        }
        // icons named in cross.json: {pkg}/crossref/{country}/icons/{file}.png
        if (n >= 4 && seg[n - 2].equals("icons") && seg[n - 4].equals("crossref") && seg[n - 1].endsWith(".png")) {
            fileHits.incrementAndGet();
            return Http.Response.bytes("image/png", png(96, 96, seg[n - 1].hashCode()));
        }
        return null;
    }

    JsonObject splashSettings() {
        JsonObject o = new JsonObject();
        o.addProperty("version", splashVersion);
        o.addProperty("enabled", splashEnabled);
        o.add("countries", array(List.of(java.util.Locale.getDefault().getCountry().toLowerCase(java.util.Locale.ROOT),
                "fr", "pt", "us")));
        o.add("orientations", array(orientations));
        o.add("splashIds", array(splashIds));
        o.add("densities", array(densities));
        return o;
    }

    JsonObject tutorialSettings(String country) {
        JsonArray entries = new JsonArray();
        int order = 0;
        for (String page : tutorialPages) {
            // text 0 = title/background entry, 1 = body/image entry (TutorialData type)
            entries.add(entry(order++, page + "_background.png", 0));
            entries.add(entry(order++, page + ".png", 1));
        }
        JsonObject o = new JsonObject();
        o.add("tabletEntries", entries);
        o.add("mobileEntries", entries.deepCopy());
        o.addProperty("country", country);
        return o;
    }

    private static JsonObject entry(int order, String name, int text) {
        JsonObject e = new JsonObject();
        e.addProperty("order", order);
        e.addProperty("name", name);
        e.addProperty("text", text);
        return e;
    }

    JsonArray crossReferences(Http.Request r) {
        JsonArray list = new JsonArray();
        int priority = 1;
        for (String[] app : crossApps) {
            JsonObject o = new JsonObject();
            o.addProperty("packageName", app[0]);
            o.addProperty("title", app[1]);
            o.addProperty("subtitle", "<b>" + app[1] + "</b> from the content stand-in");
            // LegalInfo.category: the position in the list, lower first
            o.addProperty("category", priority++);
            o.addProperty("imageUrl", r.origin() + r.path.substring(0, r.path.lastIndexOf('/') + 1) + "icons/"
                    + app[0].replace('.', '_') + ".png");
            list.add(o);
        }
        return list;
    }

    private static JsonArray array(List<String> values) {
        JsonArray a = new JsonArray();
        for (String v : values) {
            if (!v.isEmpty()) {
                a.add(new JsonPrimitive(v));
            }
        }
        return a;
    }

    private static int densityScale(String density) {
        switch (density) {
            case "xxxhdpi": return 8;
            case "xxhdpi": return 6;
            case "xhdpi": return 4;
            case "hdpi": return 3;
            default: return 2;
        }
    }

    /** A small RGB PNG with a vertical gradient whose colours come from {@code seed}. */
    public static byte[] png(int w, int h, int seed) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream(h * (w * 3 + 1));
            int r0 = (seed >> 16) & 0xff, g0 = (seed >> 8) & 0xff, b0 = seed & 0xff;
            for (int y = 0; y < h; y++) {
                raw.write(0);
                int shade = y * 255 / Math.max(1, h - 1);
                for (int x = 0; x < w; x++) {
                    raw.write((r0 + shade) & 0xff);
                    raw.write((g0 + x * 255 / Math.max(1, w - 1)) & 0xff);
                    raw.write((b0 + 128) & 0xff);
                }
            }
            Deflater d = new Deflater();
            d.setInput(raw.toByteArray());
            d.finish();
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            while (!d.finished()) {
                z.write(buf, 0, d.deflate(buf));
            }
            d.end();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            int32(ihdr, w);
            int32(ihdr, h);
            ihdr.write(new byte[] {8, 2, 0, 0, 0});
            chunk(out, "IHDR", ihdr.toByteArray());
            chunk(out, "IDAT", z.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        int32(out, data.length);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        int32(out, (int) crc.getValue());
    }

    private static void int32(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }
}
