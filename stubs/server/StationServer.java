/*
 * Stands in for the station's web server (wfmu.org: channel feed, schedules, live shows, current
 * playlists and comments, archives, archive feeds, show playlists, listen playlists and their
 * audio, news feed, comment posting) and for the developer's asset host (assets/woofmoo/...:
 * home configuration, privacy page, stream and episode art), plus small oEmbed answers for the
 * youtube.com/oembed and vimeo.com/api/oembed.json look-ups of the home carousel.
 *
 * Answers are computed from the request and the data set in data/ (see data/README.txt). A
 * comment posted through playlistcommentpost.php is kept in memory and listed afterwards.
 *
 * Run from the project folder:  java stubs/server/StationServer.java [port]
 * and point the app at it with  -Dwoofmoo.station.url=http://127.0.0.1:PORT/
 *                               -Dwoofmoo.assets.url=http://127.0.0.1:PORT/
 * The data folder is stubs/server/data, or the one the system property stubs.server.data names.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;

public final class StationServer {
    /** The station's own time zone: schedules and episode dates are in it. */
    public static final ZoneId STATION_ZONE = ZoneId.of("America/New_York");

    /** The app's key for the encrypted comment fields (PlaylistCommentTask.key). */
    static final int[] COMMENT_KEY = {0x00000000, 0x00000000, 0x00000000, 0x00000000};

    static final String XML = "text/xml; charset=utf-8";
    static final String HTML = "text/html; charset=utf-8";
    static final String JSON = "application/json; charset=utf-8";
    static final String TEXT = "text/plain; charset=utf-8";
    static final String M3U = "audio/x-mpegurl";
    static final String PLS = "audio/x-scpls";

    record Stream(String format, int bitrate, String audio) {}

    record Channel(int id, String title, List<Stream> streams) {}

    record Show(String id, String title, String sortTitle, List<String> djNames, String description) {
        String fullTitle() {
            return djNames.isEmpty() ? title : title + " with " + String.join(" and ", djNames);
        }
    }

    /** One slot of a channel's day; end null means midnight at the end of the day. */
    record Slot(int channel, LocalTime start, LocalTime end, String show, Set<String> specials, String specialTitle) {
        ZonedDateTime startOn(LocalDate day) {
            return day.atTime(start).atZone(STATION_ZONE);
        }

        ZonedDateTime endOn(LocalDate day) {
            return end == null ? day.plusDays(1).atStartOfDay(STATION_ZONE) : day.atTime(end).atZone(STATION_ZONE);
        }
    }

    record Track(int minute, String artist, String title, String album) {}

    /** A comment; minute is set for data-set comments, at for posted ones. */
    record Comment(Integer minute, Instant at, String author, String text) {}

    record Episode(int id, Integer archive, String show, ZonedDateTime start, int minutes, String audio,
                   boolean commentsOpen, String description, List<Track> tracks, List<Comment> comments) {}

    record News(int id, String image, String headline, String text) {}

    record Pending(int playlist, String author, String text) {}

    /** An error answer: status code and a plain-text message. */
    static final class HttpError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    final Path data;
    final Map<Integer, Channel> channels = new LinkedHashMap<>();
    final Map<String, Show> shows = new LinkedHashMap<>();
    final List<Slot> schedule = new ArrayList<>();
    final Map<Integer, Episode> episodes = new LinkedHashMap<>();
    final List<News> news = new ArrayList<>();
    final Map<String, Pending> pending = new ConcurrentHashMap<>();
    final AtomicInteger tokens = new AtomicInteger();
    HttpServer server;
    ExecutorService executor;

    public StationServer(Path data) throws IOException {
        this.data = data;
        for (String[] f : rows("channels.txt", 3)) {
            final List<Stream> streams = new ArrayList<>();
            for (String s : f[2].split(",")) {
                final String[] p = s.trim().split("/");
                streams.add(new Stream(p[0], Integer.parseInt(p[1]), p[2]));
            }
            channels.put(Integer.parseInt(f[0]), new Channel(Integer.parseInt(f[0]), f[1], streams));
        }
        for (String[] f : rows("shows.txt", 5)) {
            shows.put(f[0], new Show(f[0], f[1], f[2], List.of(f[3].split(",")), f[4]));
        }
        for (String[] f : rows("schedule.txt", 6)) {
            schedule.add(new Slot(Integer.parseInt(f[0]), LocalTime.parse(f[1]),
                    "24:00".equals(f[2]) ? null : LocalTime.parse(f[2]), f[3],
                    "-".equals(f[4]) ? Set.of() : Set.of(f[4].split(",")), dash(f[5])));
        }
        for (String[] f : rows("episodes.txt", 9)) {
            final boolean live = "-".equals(f[1]);
            episodes.put(Integer.parseInt(f[0]), new Episode(Integer.parseInt(f[0]),
                    live ? null : Integer.valueOf(f[1]), f[2],
                    live ? null : LocalDate.parse(f[3]).atTime(LocalTime.parse(f[4])).atZone(STATION_ZONE),
                    live ? 0 : Integer.parseInt(f[5]), dash(f[6]), "1".equals(f[7]), dash(f[8]),
                    new ArrayList<>(), Collections.synchronizedList(new ArrayList<>())));
        }
        for (String[] f : rows("tracks.txt", 5)) {
            episode(f[0]).tracks().add(new Track(Integer.parseInt(f[1]), f[2], f[3], dash(f[4])));
        }
        for (String[] f : rows("comments.txt", 4)) {
            episode(f[0]).comments().add(new Comment(Integer.parseInt(f[1]), null, f[2], f[3]));
        }
        for (String[] f : rows("news.txt", 4)) {
            news.add(new News(Integer.parseInt(f[0]), dash(f[1]), f[2], f[3]));
        }
    }

    /** The data folder: the system property stubs.server.data, else stubs/server/data. */
    public static Path defaultData() {
        return Path.of(System.getProperty("stubs.server.data", "stubs/server/data"));
    }

    /** Starts on the loopback address; port 0 takes a free port. */
    public StationServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            final Thread t = new Thread(r, "StationServer");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The base address, e.g. http://127.0.0.1:8080/ */
    public String baseUrl() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + port() + "/";
    }

    public static void main(String[] args) throws IOException {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        final StationServer s = new StationServer(defaultData()).start(port);
        System.out.println("Station stand-in serving " + s.data.toAbsolutePath() + " at " + s.baseUrl());
        System.out.println("App settings: -Dwoofmoo.station.url=" + s.baseUrl() + " -Dwoofmoo.assets.url=" + s.baseUrl());
    }

    //================================================================================
    // Requests
    //================================================================================

    void handle(HttpExchange ex) throws IOException {
        try {
            route(ex);
        } catch (HttpError e) {
            send(ex, e.status, TEXT, e.getMessage() + "\n");
        } catch (RuntimeException e) {
            send(ex, 500, TEXT, e + "\n");
        } finally {
            ex.close();
        }
    }

    void route(HttpExchange ex) throws IOException {
        final String path = ex.getRequestURI().getPath();
        final Map<String, String> q = params(ex.getRequestURI().getRawQuery());
        final String base = base(ex);
        final String method = ex.getRequestMethod();
        if ("/playlistcommentpost.php".equals(path)) {
            if (!"POST".equals(method)) throw new HttpError(405, "POST only");
            final Map<String, String> form = params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            send(ex, 200, XML, "1".equals(q.get("p")) ? confirmComment(form) : previewComment(form));
            return;
        }
        if (!"GET".equals(method) && !"HEAD".equals(method)) throw new HttpError(405, "GET or HEAD only");
        final Instant now = Instant.now();
        final String[] seg = path.substring(1).split("/", -1);
        switch (path) {
            case "/", "/table", "/schedule" -> send(ex, 200, HTML, homePage(now));
            case "/channels_feed.php" -> send(ex, 200, XML, channelsFeed(base, q));
            case "/playingtoday.php" -> send(ex, 200, XML, scheduleFeed(q, now));
            case "/currentliveshows.php" -> send(ex, 200, XML, liveFeed(base, q, now));
            case "/current_playlist_xml.php" -> send(ex, 200, XML, currentPlaylist(base, q, now));
            case "/recent_archive_programs.php" -> send(ex, 200, XML, recentPrograms(q));
            case "/randomarchive.php" -> send(ex, 200, XML, randomArchive(base, q));
            case "/archivefeed/mp3iphone" -> send(ex, 200, XML, archiveFeed(base, null));
            case "/newsfeed/", "/newsfeed" -> send(ex, 200, XML, newsFeed(base));
            case "/listen.m3u", "/listen.pls", "/listen.mp3" -> listen(ex, base, path.substring(8), q);
            case "/oembed" -> send(ex, 200, JSON, oembed(base, q, false));
            case "/api/oembed.json" -> send(ex, 200, JSON, oembed(base, q, true));
            default -> {
                if (seg.length == 3 && "archivefeed".equals(seg[0]) && "mp3".equals(seg[1]) && seg[2].endsWith(".xml")) {
                    send(ex, 200, XML, archiveFeed(base, show(seg[2].substring(0, seg[2].length() - 4))));
                } else if (seg.length >= 3 && "playlists".equals(seg[0]) && "shows".equals(seg[1])) {
                    final Episode e = episode(seg[2]);
                    final String rest = seg.length == 3 ? "" : String.join("/", Arrays.copyOfRange(seg, 3, seg.length));
                    switch (rest) {
                        case "", "playlist_only" -> send(ex, 200, HTML, episodePage(base, e, now));
                        case "starttimes.xml" -> send(ex, 200, XML, segments(base, e, now));
                        case "comments.xml" -> send(ex, 200, XML, comments(e, now));
                        default -> throw new HttpError(404, "No such page: " + path);
                    }
                } else if (seg.length == 2 && "playlists".equals(seg[0])) {
                    send(ex, 200, HTML, showPage(base, show(seg[1])));
                } else if (seg.length == 2 && "archive".equals(seg[0]) && seg[1].endsWith(".mp3")) {
                    sendArchiveAudio(ex, episode(seg[1].substring(0, seg[1].length() - 4)));
                } else if (seg.length == 2 && "audio".equals(seg[0])) {
                    sendLiveStream(ex, data.resolve("audio"), seg[1], q);
                } else if (seg.length > 1 && "assets".equals(seg[0])) {
                    sendFile(ex, data.resolve("assets"), path.substring("/assets/".length()));
                } else {
                    throw new HttpError(404, "No such page: " + path);
                }
            }
        }
    }

    //================================================================================
    // Channels, schedules and what is on air
    //================================================================================

    String channelsFeed(String base, Map<String, String> q) {
        requireXml(q);
        final boolean allowAac = "1".equals(q.get("allow_aac"));
        final StringBuilder b = xmlStart("channels");
        for (Channel c : channels.values()) {
            b.append("  <channel id=\"").append(c.id()).append("\">\n");
            b.append("    <titles><title>").append(esc(c.title())).append("</title></titles>\n");
            b.append("    <scheduleUrl>").append(esc(base + "/table?c=" + c.id())).append("</scheduleUrl>\n");
            b.append("    <infoUrl>").append(esc(base + "/?c=" + c.id())).append("</infoUrl>\n");
            b.append("    <streams>\n");
            for (Stream s : c.streams()) {
                if ("aac".equals(s.format()) && !allowAac) continue;
                b.append("      <stream format=\"").append(s.format()).append("\">")
                        .append("<titles><title context=\"web\">").append(s.format().toUpperCase(Locale.ROOT)).append(' ')
                        .append(s.bitrate()).append(" kbit/s</title></titles>")
                        .append("<directUrl>").append(esc(base + "/audio/" + s.audio() + "?c=" + c.id())).append("</directUrl>")
                        .append("<metafileUrl>").append(esc(base + "/listen.pls?c=" + c.id() + "&bitrate=" + s.bitrate())).append("</metafileUrl>")
                        .append("<bitrate>").append(s.bitrate()).append("</bitrate></stream>\n");
            }
            b.append("    </streams>\n  </channel>\n");
        }
        return b.append("</channels>\n").toString();
    }

    /** A slot as it airs on a given day. */
    record Airing(Slot slot, ZonedDateTime start, ZonedDateTime end) {}

    List<Airing> day(int channel, LocalDate day) {
        final List<Airing> result = new ArrayList<>();
        for (Slot s : schedule) {
            if (s.channel() == channel) result.add(new Airing(s, s.startOn(day), s.endOn(day)));
        }
        return result;
    }

    Airing onAir(int channel, Instant now) {
        final LocalDate today = now.atZone(STATION_ZONE).toLocalDate();
        for (Airing a : day(channel, today)) {
            if (!now.isBefore(a.start().toInstant()) && now.isBefore(a.end().toInstant())) return a;
        }
        throw new HttpError(404, "Nothing on air on channel " + channel);
    }

    String scheduleFeed(Map<String, String> q, Instant now) {
        requireXml(q);
        final Channel c = channel(q);
        final StringBuilder b = xmlStart("schedule");
        for (Airing a : day(c.id(), now.atZone(STATION_ZONE).toLocalDate())) {
            b.append("  <slot>\n    <dateRange>")
                    .append(datetime("startDatetime", a.start())).append(datetime("endDatetime", a.end()))
                    .append("</dateRange>\n");
            showXml(b, show(a.slot().show()));
            if (!a.slot().specials().isEmpty() || a.slot().specialTitle() != null) {
                b.append("    <special webOnly=\"").append(a.slot().specials().contains("webOnly") ? 1 : 0)
                        .append("\" preemption=\"").append(a.slot().specials().contains("preemption") ? 1 : 0).append("\">");
                if (a.slot().specialTitle() != null) b.append("<title>").append(esc(a.slot().specialTitle())).append("</title>");
                b.append("</special>\n");
            }
            b.append("  </slot>\n");
        }
        return b.append("</schedule>\n").toString();
    }

    static String datetime(String name, ZonedDateTime t) {
        return "<" + name + " unixTimestamp=\"" + t.toEpochSecond() + "\">" + t.toOffsetDateTime() + "</" + name + ">";
    }

    void showXml(StringBuilder b, Show s) {
        b.append("    <show id=\"").append(esc(s.id())).append("\">")
                .append("<title sort=\"").append(esc(s.sortTitle())).append("\">").append(esc(s.title())).append("</title><djNames>");
        for (String dj : s.djNames()) b.append("<djName>").append(esc(dj)).append("</djName>");
        b.append("</djNames><description>").append(esc(s.description())).append("</description></show>\n");
    }

    /** The ongoing playlist of the show on air on the channel. */
    Episode liveEpisode(Airing a) {
        for (Episode e : episodes.values()) {
            if (e.archive() == null && e.show().equals(a.slot().show())) return e;
        }
        throw new HttpError(404, "No playlist for show " + a.slot().show());
    }

    /** When the episode started: its date, or for an ongoing one its show's latest airing today. */
    ZonedDateTime started(Episode e, Instant now) {
        if (e.start() != null) return e.start();
        ZonedDateTime latest = now.atZone(STATION_ZONE).toLocalDate().atStartOfDay(STATION_ZONE);
        for (Channel c : channels.values()) {
            for (Airing a : day(c.id(), now.atZone(STATION_ZONE).toLocalDate())) {
                if (a.slot().show().equals(e.show()) && !a.start().toInstant().isAfter(now) && a.start().isAfter(latest)) {
                    latest = a.start();
                }
            }
        }
        return latest;
    }

    /** The tracks played by now: all of an archived episode, the ones started so far of an ongoing one. */
    List<Track> played(Episode e, Instant now) {
        if (e.archive() != null) return e.tracks();
        final long minutes = Duration.between(started(e, now).toInstant(), now).toMinutes();
        return e.tracks().stream().filter(t -> t.minute() <= minutes).toList();
    }

    String liveFeed(String base, Map<String, String> q, Instant now) {
        requireXml(q);
        final Channel c = channel(q);
        final Airing a = onAir(c.id(), now);
        final Episode e = liveEpisode(a);
        final List<Track> played = played(e, now);
        final StringBuilder b = xmlStart("live");
        b.append("  <show>").append(esc(show(e.show()).fullTitle())).append("</show>\n");
        b.append("  <playlist id=\"").append(e.id()).append("\"/>\n");
        if (!played.isEmpty()) {
            final Track t = played.get(played.size() - 1);
            b.append("  <title>").append(esc(t.title())).append("</title>\n");
            b.append("  <artist>").append(esc(t.artist())).append("</artist>\n");
            if (t.album() != null) b.append("  <album>").append(esc(t.album())).append("</album>\n");
            b.append("  <setBreak flag=\"").append(t.title().startsWith("Your DJ speaks") ? 1 : 0).append("\"/>\n");
        }
        b.append("  <image url=\"").append(esc(base)).append("/assets/woofmoo/streams/").append(c.id()).append("/art.webp\"/>\n");
        return b.append("</live>\n").toString();
    }

    String currentPlaylist(String base, Map<String, String> q, Instant now) {
        final Episode e = liveEpisode(onAir(channel(q).id(), now));
        final String mode = q.get("m");
        if ("songs".equals(mode)) return segments(base, e, now);
        if ("comments".equals(mode)) return comments(e, now);
        if ("comments_status".equals(mode)) {
            return xmlStart("playlist", "id", String.valueOf(e.id()), "commentPostingEnabled", e.commentsOpen() ? "1" : "0")
                    .append("</playlist>\n").toString();
        }
        throw new HttpError(400, "Unknown m: " + mode);
    }

    String segments(String base, Episode e, Instant now) {
        final StringBuilder b = xmlStart("segments");
        b.append("  <playlist url=\"").append(esc(base + "/playlists/shows/" + e.id())).append("\"/>\n");
        for (Track t : played(e, now)) {
            b.append("  <segment><startTime msec=\"").append(t.minute() * 60_000L).append("\">")
                    .append(String.format(Locale.ROOT, "%d:%02d:00", t.minute() / 60, t.minute() % 60)).append("</startTime>")
                    .append("<artist>").append(esc(t.artist())).append("</artist>")
                    .append("<title>").append(esc(t.title())).append("</title>");
            if (t.album() != null) b.append("<album>").append(esc(t.album())).append("</album>");
            b.append("</segment>\n");
        }
        return b.append("</segments>\n").toString();
    }

    /** Comments up to now, newest first. */
    String comments(Episode e, Instant now) {
        final Instant start = started(e, now).toInstant();
        final List<Comment> list;
        synchronized (e.comments()) {
            list = new ArrayList<>(e.comments());
        }
        final List<Map.Entry<Instant, Comment>> timed = new ArrayList<>();
        for (Comment c : list) {
            final Instant at = c.at() != null ? c.at() : start.plus(Duration.ofMinutes(c.minute()));
            if (!at.isAfter(now)) timed.add(Map.entry(at, c));
        }
        timed.sort(Map.Entry.<Instant, Comment>comparingByKey().reversed());
        final StringBuilder b = xmlStart("playlist", "id", String.valueOf(e.id()), "commentPostingEnabled", e.commentsOpen() ? "1" : "0");
        for (Map.Entry<Instant, Comment> c : timed) {
            b.append("  <comment><datetime unixTimestamp=\"").append(c.getKey().getEpochSecond()).append("\">")
                    .append(c.getKey().atZone(STATION_ZONE).toOffsetDateTime()).append("</datetime>")
                    .append("<author><name><plaintext>").append(esc(c.getValue().author())).append("</plaintext></name></author>")
                    .append("<content><plaintext>").append(esc(c.getValue().text())).append("</plaintext></content></comment>\n");
        }
        return b.append("</playlist>\n").toString();
    }

    //================================================================================
    // Archives
    //================================================================================

    List<Episode> archived(Show show) {
        return episodes.values().stream()
                .filter(e -> e.archive() != null && (show == null || e.show().equals(show.id())))
                .sorted(Comparator.comparing(Episode::start).reversed())
                .toList();
    }

    String recentPrograms(Map<String, String> q) {
        requireXml(q);
        final StringBuilder b = xmlStart("schedule");
        for (Show s : shows.values()) {
            if (!archived(s).isEmpty()) showXml(b, s);
        }
        return b.append("</schedule>\n").toString();
    }

    String randomArchive(String base, Map<String, String> q) {
        requireXml(q);
        final List<Episode> all = archived(null);
        final Episode e = all.get(ThreadLocalRandom.current().nextInt(all.size()));
        final Show s = show(e.show());
        String title = s.fullTitle() + " from " + DateTimeFormatter.ofPattern("MMMM d, yyyy", Locale.US).format(e.start());
        if (e.description() != null) title += ": " + e.description();
        return xmlStart("archive", "timestamps", "1")
                .append("  <show id=\"").append(esc(s.id())).append("\"/>\n")
                .append("  <info url=\"").append(esc(base + "/playlists/shows/" + e.id())).append("\"/>\n")
                .append("  <segments url=\"").append(esc(base + "/playlists/shows/" + e.id() + "/starttimes.xml")).append("\"/>\n")
                .append("  <audio url=\"").append(esc(listenUrl(base, e, "m3u"))).append("\"/>\n")
                .append("  <title>").append(esc(title)).append("</title>\n")
                .append("</archive>\n").toString();
    }

    static String listenUrl(String base, Episode e, String extension) {
        return base + "/listen." + extension + "?archive=" + e.archive() + "&show=" + e.id();
    }

    String archiveFeed(String base, Show show) {
        final StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                .append("<rss version=\"2.0\" xmlns:kenzo=\"http://kenzodb.com/\">\n<channel>\n")
                .append("<title>WFMU MP3 Archive").append(show == null ? "" : ": " + esc(show.title())).append("</title>\n")
                .append("<link>").append(esc(base + "/")).append("</link>\n");
        for (Episode e : archived(show)) {
            final Show s = show(e.show());
            b.append("<item>\n")
                    .append("  <title>").append(esc("WFMU MP3 Archive: " + s.fullTitle() + " from "
                            + DateTimeFormatter.ofPattern("MMMM d, yyyy", Locale.US).format(e.start()))).append("</title>\n")
                    .append("  <link>").append(esc(listenUrl(base, e, "m3u"))).append("</link>\n")
                    .append("  <pubDate>").append(DateTimeFormatter.RFC_1123_DATE_TIME.format(e.start())).append("</pubDate>\n")
                    .append("  <kenzo:programTitle>").append(esc(s.title())).append("</kenzo:programTitle>\n")
                    .append("  <kenzo:episode><kenzo:startDate unixTimestamp=\"").append(e.start().toEpochSecond()).append("\"/>");
            if (e.description() != null) b.append("<kenzo:description>").append(esc(e.description())).append("</kenzo:description>");
            b.append("<kenzo:info url=\"").append(esc(base + "/playlists/shows/" + e.id())).append("\"/></kenzo:episode>\n")
                    .append("  <kenzo:archive><kenzo:segments url=\"").append(esc(base + "/playlists/shows/" + e.id() + "/starttimes.xml"))
                    .append("\"/></kenzo:archive>\n</item>\n");
        }
        return b.append("</channel>\n</rss>\n").toString();
    }

    /** listen.m3u / listen.pls for an archive (archive=A&show=ID) or a channel (c=ID); listen.mp3 redirects to the audio. */
    void listen(HttpExchange ex, String base, String extension, Map<String, String> q) throws IOException {
        if (q.containsKey("c")) {
            final Channel c = channel(q);
            if ("mp3".equals(extension)) throw new HttpError(404, "No mp3 stream");
            final List<String> urls = new ArrayList<>();
            for (Stream s : c.streams()) {
                if (!q.containsKey("bitrate") || q.get("bitrate").equals(String.valueOf(s.bitrate()))) urls.add(base + "/audio/" + s.audio() + "?c=" + c.id());
            }
            if (urls.isEmpty()) throw new HttpError(404, "No stream at bitrate " + q.get("bitrate"));
            playlist(ex, extension, urls.subList(0, 1), c.title());
            return;
        }
        final Episode e = episode(q.get("show"));
        if (e.archive() == null || !String.valueOf(e.archive()).equals(q.get("archive"))) {
            throw new HttpError(404, "No archive " + q.get("archive") + " for playlist " + e.id());
        }
        final String audio = base + "/archive/" + e.id() + ".mp3";
        if ("mp3".equals(extension)) {
            ex.getResponseHeaders().set("Location", audio);
            send(ex, 302, TEXT, (audio + "\n").getBytes(StandardCharsets.UTF_8));
        } else {
            playlist(ex, extension, List.of(audio), show(e.show()).title());
        }
    }

    void playlist(HttpExchange ex, String extension, List<String> urls, String title) throws IOException {
        final StringBuilder b = new StringBuilder();
        if ("pls".equals(extension)) {
            b.append("[playlist]\n");
            for (int i = 0; i < urls.size(); i++) {
                b.append("File").append(i + 1).append('=').append(urls.get(i)).append('\n')
                        .append("Title").append(i + 1).append('=').append(title).append('\n')
                        .append("Length").append(i + 1).append("=-1\n");
            }
            b.append("NumberOfEntries=").append(urls.size()).append("\nVersion=2\n");
        } else {
            b.append("#EXTM3U\n");
            for (String url : urls) b.append("#EXTINF:-1,").append(title).append('\n').append(url).append('\n');
        }
        send(ex, 200, "pls".equals(extension) ? PLS : M3U, b.toString());
    }

    //================================================================================
    // Comments
    //================================================================================

    /** First step: checks the fields (a name, b e-mail, c text) and answers a token, which the second step posts. */
    String previewComment(Map<String, String> form) {
        final String author = form.getOrDefault("a", "").trim();
        final String text = form.getOrDefault("c", "").trim();
        final Integer playlist = playlistOf(form.get("e"));
        final int error;
        if (playlist == null || !episodes.containsKey(playlist)) error = 4;
        else if (!episodes.get(playlist).commentsOpen()) error = 5;
        else if (author.isEmpty()) error = 2;
        else if (text.isEmpty()) error = 3;
        else {
            final String token = "comment-" + tokens.incrementAndGet();
            pending.put(token, new Pending(playlist, author, text));
            return xmlStart("commentPreviewResponse").append("  <token>").append(token).append("</token>\n")
                    .append("</commentPreviewResponse>\n").toString();
        }
        final String[] messages = {null, null, "Please give your name", "Please write a comment",
                "Unknown playlist", "Comments are closed for this playlist"};
        return xmlStart("commentPreviewResponse").append("  <error code=\"").append(error).append("\">")
                .append(messages[error]).append("</error>\n</commentPreviewResponse>\n").toString();
    }

    /** Second step (p=1): the token from the first step (field c) posts the comment. */
    String confirmComment(Map<String, String> form) {
        final Pending p = form.get("c") == null ? null : pending.remove(form.get("c"));
        final StringBuilder b = xmlStart("commentPostResponse");
        if (p == null) {
            b.append("  <error code=\"1\">Unknown or used token</error>\n");
        } else {
            episodes.get(p.playlist()).comments().add(new Comment(null, Instant.now().truncatedTo(ChronoUnit.SECONDS), p.author(), p.text()));
            b.append("  <error code=\"0\">Comment posted</error>\n");
        }
        return b.append("</commentPostResponse>\n").toString();
    }

    /** Reads "playlist-ID" from the encrypted field e (Base64 of XTEA blocks, zero padded). */
    static Integer playlistOf(String field) {
        if (field == null) return null;
        final byte[] bytes;
        try {
            bytes = Base64.getDecoder().decode(field);
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (bytes.length == 0 || bytes.length % 8 != 0) return null;
        for (int i = 0; i < bytes.length; i += 8) xteaDecrypt(bytes, i);
        int end = bytes.length;
        while (end > 0 && bytes[end - 1] == 0) end--;
        final String s = new String(bytes, 0, end, StandardCharsets.UTF_8);
        if (!s.matches("playlist-\\d{1,9}")) return null;
        return Integer.valueOf(s.substring("playlist-".length()));
    }

    static void xteaDecrypt(byte[] b, int off) {
        int v0 = readInt(b, off), v1 = readInt(b, off + 4);
        final int delta = 0x9e3779b9;
        int sum = delta * 32;
        for (int i = 0; i < 32; i++) {
            v1 -= (((v0 << 4) ^ (v0 >>> 5)) + v0) ^ (sum + COMMENT_KEY[(sum >>> 11) & 3]);
            sum -= delta;
            v0 -= (((v1 << 4) ^ (v1 >>> 5)) + v1) ^ (sum + COMMENT_KEY[sum & 3]);
        }
        writeInt(b, off, v0);
        writeInt(b, off + 4, v1);
    }

    static int readInt(byte[] b, int off) {
        return (b[off] & 0xff) << 24 | (b[off + 1] & 0xff) << 16 | (b[off + 2] & 0xff) << 8 | (b[off + 3] & 0xff);
    }

    static void writeInt(byte[] b, int off, int v) {
        b[off] = (byte) (v >>> 24);
        b[off + 1] = (byte) (v >>> 16);
        b[off + 2] = (byte) (v >>> 8);
        b[off + 3] = (byte) v;
    }

    //================================================================================
    // News, pages, oEmbed
    //================================================================================

    String newsFeed(String base) {
        final StringBuilder b = xmlStart("news");
        for (News n : news) {
            b.append("  <item id=\"").append(n.id()).append("\">");
            if (n.image() != null) b.append("<image url=\"").append(esc(base + n.image())).append("\"/>");
            b.append("<description><headline>").append(esc(n.headline())).append("</headline><main>")
                    .append(esc(n.text())).append("</main></description></item>\n");
        }
        return b.append("</news>\n").toString();
    }

    /** The station's home page: today's schedule and a carousel of news and videos. */
    String homePage(Instant now) {
        final StringBuilder b = page("The station");
        b.append("<div id=\"carousel\">\n");
        for (News n : news) {
            if (n.image() == null) continue;
            b.append("<a href=\"/newsfeed/#").append(n.id()).append("\"><img src=\"").append(esc(n.image()))
                    .append("\" title=\"").append(esc(n.headline())).append("\"></a>\n");
        }
        b.append("<iframe src=\"https://www.youtube.com/embed/stubvideo01\"></iframe>\n");
        b.append("<iframe src=\"https://player.vimeo.com/video/1010101\"></iframe>\n</div>\n");
        for (Channel c : channels.values()) {
            b.append("<h2>").append(esc(c.title())).append("</h2>\n<ul>\n");
            for (Airing a : day(c.id(), now.atZone(STATION_ZONE).toLocalDate())) {
                b.append("<li>").append(a.start().toLocalTime()).append(" <a href=\"/playlists/").append(a.slot().show()).append("\">")
                        .append(esc(show(a.slot().show()).fullTitle())).append("</a></li>\n");
            }
            b.append("</ul>\n");
        }
        return b.append("</body></html>\n").toString();
    }

    String showPage(String base, Show s) {
        final StringBuilder b = page(s.fullTitle());
        b.append("<img class=\"art\" src=\"/assets/woofmoo/episode/art.webp\" alt=\"").append(esc(s.title())).append("\">\n")
                .append("<p class=\"description\">").append(esc(s.description())).append("</p>\n<ul class=\"episodes\">\n");
        for (Episode e : archived(s)) {
            b.append("<li><a href=\"/playlists/shows/").append(e.id()).append("\">").append(e.start().toLocalDate()).append("</a>")
                    .append(" <a href=\"").append(esc(listenUrl(base, e, "m3u"))).append("\">Listen</a></li>\n");
        }
        return b.append("</ul></body></html>\n").toString();
    }

    String episodePage(String base, Episode e, Instant now) {
        final Show s = show(e.show());
        final StringBuilder b = page(s.fullTitle() + " from " + started(e, now).toLocalDate());
        if (e.archive() != null) {
            // What the app reads of an archived episode's page: its title, its date and the archive its player names.
            b.append("<meta property=\"og:title\" content=\"").append(esc(s.fullTitle())).append("\">\n")
                    .append("<meta property=\"og:description\" content=\"").append(esc(s.fullTitle() + " from "
                            + DateTimeFormatter.ofPattern("MMMM d, yyyy", Locale.US).format(e.start()))).append("\">\n")
                    .append("<script>accuflashlink('").append(e.id()).append("', '").append(e.archive()).append("');</script>\n");
        }
        b.append("<img class=\"art\" src=\"/assets/woofmoo/episode/art.webp\" alt=\"").append(esc(s.title())).append("\">\n");
        if (e.description() != null) b.append("<p class=\"description\">").append(esc(e.description())).append("</p>\n");
        b.append("<table class=\"playlist\">\n");
        for (Track t : played(e, now)) {
            b.append("<tr><td>").append(esc(t.artist())).append("</td><td>").append(esc(t.title())).append("</td><td>")
                    .append(t.album() == null ? "" : esc(t.album())).append("</td></tr>\n");
        }
        return b.append("</table></body></html>\n").toString();
    }

    static StringBuilder page(String title) {
        return new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>").append(esc(title))
                .append("</title></head><body>\n<h1>").append(esc(title)).append("</h1>\n");
    }

    /** oEmbed answers: YouTube's take a watch URL (v=ID), Vimeo's an embed URL ending in the video id. */
    String oembed(String base, Map<String, String> q, boolean vimeo) {
        final String url = q.get("url");
        if (url == null) throw new HttpError(400, "Missing url");
        final String id;
        if (vimeo) {
            id = url.replaceAll("^.*/(\\d+)(\\?.*)?$", "$1");
            if (!id.matches("\\d+")) throw new HttpError(404, "Not a video: " + url);
        } else {
            final Map<String, String> query = params(url.contains("?") ? url.substring(url.indexOf('?') + 1) : "");
            id = query.get("v");
            if (id == null) throw new HttpError(404, "Not a video: " + url);
        }
        // Every answer here is made up from the id alone. Any id is accepted, the title is always
        // "Station video" plus the id, and the thumbnail is always this server's episode art at 48
        // by 48. The html is an iframe of the very URL that was asked about. YouTube's and Vimeo's
        // oEmbed endpoints instead answer with the video's own title, author and thumbnail, and
        // with their own embed player markup.
        return "{\"type\": \"video\", \"version\": \"1.0\", \"title\": \"Station video " + id + "\", "
                + "\"provider_name\": \"" + (vimeo ? "Vimeo" : "YouTube") + "\", "
                + "\"provider_url\": \"" + (vimeo ? "https://vimeo.com/" : "https://www.youtube.com/") + "\", "
                + (vimeo ? "\"video_id\": " + id + ", \"description\": \"A video from the station.\", " : "")
                + "\"thumbnail_url\": \"" + base + "/assets/woofmoo/episode/art.webp\", \"thumbnail_width\": 48, \"thumbnail_height\": 48, "
                + "\"html\": \"<iframe src=\\\"" + url.replace("\"", "") + "\\\"></iframe>\"}\n";
    }

    //================================================================================
    // Helpers
    //================================================================================

    Channel channel(Map<String, String> q) {
        final Channel c = channels.get(intParam(q, "c"));
        if (c == null) throw new HttpError(404, "No channel " + q.get("c"));
        return c;
    }

    Show show(String id) {
        final Show s = shows.get(id == null ? null : id.toUpperCase(Locale.ROOT));
        if (s == null) throw new HttpError(404, "No show " + id);
        return s;
    }

    Episode episode(String id) {
        final Episode e;
        try {
            e = episodes.get(Integer.valueOf(id));
        } catch (NumberFormatException ex) {
            throw new HttpError(400, "Not a playlist id: " + id);
        }
        if (e == null) throw new HttpError(404, "No playlist " + id);
        return e;
    }

    static int intParam(Map<String, String> q, String name) {
        try {
            return Integer.parseInt(q.get(name));
        } catch (NumberFormatException e) {
            throw new HttpError(400, "Missing or bad parameter " + name);
        }
    }

    /** The feeds answer XML only when asked for it with xml=1. */
    static void requireXml(Map<String, String> q) {
        if (!"1".equals(q.get("xml"))) throw new HttpError(400, "Needs xml=1");
    }

    static Map<String, String> params(String raw) {
        final Map<String, String> q = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return q;
        for (String pair : raw.split("&")) {
            final int eq = pair.indexOf('=');
            final String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            q.putIfAbsent(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    String base(HttpExchange ex) {
        final String host = ex.getRequestHeaders().getFirst("Host");
        return "http://" + (host != null ? host : "127.0.0.1:" + port());
    }

    static StringBuilder xmlStart(String root, String... attributes) {
        final StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<").append(root);
        for (int i = 0; i < attributes.length; i += 2) {
            b.append(' ').append(attributes[i]).append("=\"").append(esc(attributes[i + 1])).append('"');
        }
        return b.append(">\n");
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String dash(String s) {
        return "-".equals(s) || s.isEmpty() ? null : s;
    }

    List<String[]> rows(String file, int fields) throws IOException {
        final List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(data.resolve(file), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            final String[] f = line.split("\\|", -1);
            if (f.length != fields) throw new IOException(file + ": needs " + fields + " fields: " + line);
            for (int i = 0; i < f.length; i++) f[i] = f[i].trim();
            rows.add(f);
        }
        return rows;
    }

    void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** One MPEG-2 layer III frame of silence, 8 kbit/s, 16 kHz mono: 36 bytes, 36 ms (header, then zero side info). */
    static final byte[] SILENT_MP3_FRAME = Arrays.copyOf(new byte[] {(byte) 0xFF, (byte) 0xF3, 0x18, (byte) 0xC0}, 36);

    /** The ID3v2.3 tag that heads an archived episode's audio: the episode art as its front cover (APIC). */
    byte[] archiveTag() throws IOException {
        final byte[] art = Files.readAllBytes(data.resolve("assets/woofmoo/episode/art.webp"));
        final byte[] head = "\0image/webp\0\3\0".getBytes(StandardCharsets.ISO_8859_1);
        final ByteBuffer tag = ByteBuffer.allocate(20 + head.length + art.length);
        final int size = tag.capacity() - 10;
        tag.put("ID3".getBytes(StandardCharsets.ISO_8859_1)).put(new byte[] {3, 0, 0})
                .put(new byte[] {(byte) (size >> 21 & 0x7F), (byte) (size >> 14 & 0x7F), (byte) (size >> 7 & 0x7F), (byte) (size & 0x7F)})
                .put("APIC".getBytes(StandardCharsets.ISO_8859_1)).putInt(head.length + art.length).putShort((short) 0)
                .put(head).put(art);
        return tag.array();
    }

    /** An archived episode's audio: its tag, then MP3 silence as long as the episode; a Range of bytes is honoured. */
    void sendArchiveAudio(HttpExchange ex, Episode e) throws IOException {
        if (e.archive() == null) throw new HttpError(404, "No archive for playlist " + e.id());
        final byte[] tag = archiveTag();
        // The body after the tag is nothing but silent frames, enough to cover the episode's
        // minutes at 36 ms a frame. A 120-minute episode gives 7,200,000 / 36 = 200,000 frames,
        // which is 7,200,000 bytes after the tag. The station's archive, by contrast, serves the
        // recorded show.
        final long length = tag.length + e.minutes() * 60_000L / 36 * SILENT_MP3_FRAME.length;
        long from = 0;
        long to = length - 1;
        int status = 200;
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        final String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.matches("bytes=\\d+-\\d*")) {
            final String[] r = range.substring(6).split("-", -1);
            from = Long.parseLong(r[0]);
            to = r[1].isEmpty() ? length - 1 : Math.min(Long.parseLong(r[1]), length - 1);
            if (from >= length || from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
                throw new HttpError(416, "Range not satisfiable");
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
            status = 206;
        }
        ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.sendResponseHeaders(status, to - from + 1);
        final byte[] frames = new byte[SILENT_MP3_FRAME.length * 1024];
        for (int i = 0; i < frames.length; i += SILENT_MP3_FRAME.length) {
            System.arraycopy(SILENT_MP3_FRAME, 0, frames, i, SILENT_MP3_FRAME.length);
        }
        try (OutputStream out = ex.getResponseBody()) {
            long p = from;
            if (p < tag.length) {
                final int n = (int) Math.min(tag.length - p, to - p + 1);
                out.write(tag, (int) p, n);
                p += n;
            }
            while (p <= to) {
                final int offset = (int) ((p - tag.length) % SILENT_MP3_FRAME.length);
                final int n = (int) Math.min(frames.length - offset, to - p + 1);
                out.write(frames, offset, n);
                p += n;
            }
        }
    }

    /** Audio bytes between two ICY metadata blocks of a live stream. */
    static final int ICY_METAINT = 8192;

    /**
     * A channel's live stream: the file under dir, over and over, with no length, until the listener hangs up.
     * Asked for ICY metadata (Icy-MetaData: 1) on a channel's stream (c=ID), it names the interval in icy-metaint
     * and puts a StreamTitle block after every ICY_METAINT bytes of audio.
     */
    void sendLiveStream(HttpExchange ex, Path dir, String name, Map<String, String> q) throws IOException {
        final Path file = dir.resolve(name).normalize();
        if (!file.startsWith(dir) || !Files.isRegularFile(file)) throw new HttpError(404, "No such stream: " + name);
        final byte[] audio = Files.readAllBytes(file);
        final Channel c = "1".equals(ex.getRequestHeaders().getFirst("Icy-MetaData")) && q.containsKey("c") ? channel(q) : null;
        if (c != null) ex.getResponseHeaders().set("icy-metaint", String.valueOf(ICY_METAINT));
        ex.getResponseHeaders().set("Content-Type", "audio/aac");
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.sendResponseHeaders(200, -1);
            return;
        }
        ex.sendResponseHeaders(200, 0);
        try (OutputStream out = ex.getResponseBody()) {
            long sent = 0;
            while (true) {
                if (c == null) {
                    out.write(audio);
                    continue;
                }
                for (int at = 0; at < audio.length; ) {
                    final int n = (int) Math.min(audio.length - at, ICY_METAINT - sent % ICY_METAINT);
                    out.write(audio, at, n);
                    at += n;
                    sent += n;
                    if (sent % ICY_METAINT == 0) out.write(icyBlock(c, Instant.now()));
                }
            }
        } catch (IOException hungUp) {
            // the listener stopped
        }
    }

    /**
     * An ICY metadata block: its length in 16 bytes, then the channel's live track as its StreamTitle, zero padded:
     * "Title" by Artist on Channel on Show, or for a set break its title (Your DJ speaks ...) on Channel on Show.
     */
    byte[] icyBlock(Channel c, Instant now) {
        final Episode e = liveEpisode(onAir(c.id(), now));
        final List<Track> played = played(e, now);
        if (played.isEmpty()) return new byte[1];
        final Track t = played.get(played.size() - 1);
        final String on = " on " + c.title() + " on " + show(e.show()).fullTitle();
        final String title = t.title().startsWith("Your DJ speaks") ? t.title() + on : "\"" + t.title() + "\" by " + t.artist() + on;
        final byte[] text = ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
        final byte[] block = new byte[1 + (text.length + 15) / 16 * 16];
        block[0] = (byte) ((text.length + 15) / 16);
        System.arraycopy(text, 0, block, 1, text.length);
        return block;
    }

    /** A file under dir; text files get $BASE replaced; a Range of bytes is honoured. */
    void sendFile(HttpExchange ex, Path dir, String name) throws IOException {
        final Path file = dir.resolve(name).normalize();
        if (!file.startsWith(dir) || !Files.isRegularFile(file)) throw new HttpError(404, "No such file: " + name);
        final String type = switch (name.substring(name.lastIndexOf('.') + 1)) {
            case "json" -> JSON;
            case "html" -> HTML;
            case "webp" -> "image/webp";
            case "aac" -> "audio/aac";
            case "wav" -> "audio/wav";
            default -> "application/octet-stream";
        };
        byte[] body = Files.readAllBytes(file);
        if (type.equals(JSON) || type.equals(HTML)) {
            body = new String(body, StandardCharsets.UTF_8).replace("$BASE", base(ex)).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        final String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.matches("bytes=\\d+-\\d*")) {
            final String[] r = range.substring(6).split("-", -1);
            final int from = Integer.parseInt(r[0]);
            final int to = r[1].isEmpty() ? body.length - 1 : Math.min(Integer.parseInt(r[1]), body.length - 1);
            if (from >= body.length || from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
                throw new HttpError(416, "Range not satisfiable");
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
            send(ex, 206, type, Arrays.copyOfRange(body, from, to + 1));
        } else {
            send(ex, 200, type, body);
        }
    }
}
