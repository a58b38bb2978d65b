package ai.zensalio.view;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/// A share link, taken apart: the fragment is the secret, and what is
/// allowed in the rest is checked before anything is kept.
///
/// The rules:
///
/// - the fragment is exactly 43 characters of unpadded base64url that
///   decodes, without padding bits, to 32 bytes;
/// - https everywhere; plain http is accepted to localhost and nowhere
///   else, because the key goes into its fragment and a fragment over
///   plain http is a key on the wire;
/// - no user-info.
public final class ShareLink {
    private static final String B64URL =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";

    /**
     * The match stops at whitespace, angle brackets and quotes, so a link inside shared text or
     * markup comes out alone.
     */
    private static final Pattern URL =
        Pattern.compile("https?://[^\\s<>\"']+", Pattern.CASE_INSENSITIVE);
    /**
     * Exactly 43 characters of the base64url alphabet, so '=' padding is refused.
     */
    private static final Pattern SECRET = Pattern.compile("[A-Za-z0-9_-]{43}");

    /// scheme://host[:port], lowercased, with the default port left out.
    public final String origin;
    /// The page with no fragment: scheme, host, port, path, query.
    public final String base;
    /// The key as it rides in the link — never padded out, never decoded.
    public final String secret;

    private ShareLink(String origin, String base, String secret) {
        this.origin = origin;
        this.base = base;
        this.secret = secret;
    }

    /// The full link to open: the base with the key reattached.
    public String url() {
        return base + "#" + secret;
    }

    /// The base without `https://` and without a trailing slash.
    public String host() {
        return base.replaceFirst("^https://", "").replaceFirst("/$", "");
    }

    /// The first link in `text`, or a rejection that says what is wrong.
    public static ShareLink find(String text) {
        if (text == null) {
            throw new IllegalArgumentException("There is no link.");
        }
        // Only the first link in the text is used. Any later ones are ignored.
        Matcher m = URL.matcher(text.trim());
        if (!m.find()) {
            throw new IllegalArgumentException(
                "That is not a link (it should start with https://).");
        }
        return parse(m.group());
    }

    /// Splits one zensalio link into origin, reopenable base, and key, or a
    /// rejection that names what is wrong with it.
    public static ShareLink parse(String link) {
        final URI uri;
        try {
            uri = new URI(link.trim());
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("That link does not read as a web address.");
        }

        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
        if (host.isEmpty()) {
            throw new IllegalArgumentException("That link names no host.");
        }
        // URI.getHost keeps the brackets on an IPv6 literal, hence "[::1]".
        boolean loopback = host.equals("localhost")
            || host.equals("127.0.0.1")
            || host.equals("[::1]");
        if (!scheme.equals("https") && !(scheme.equals("http") && loopback)) {
            throw new IllegalArgumentException("A shared board's link starts with https://.");
        }
        if (uri.getUserInfo() != null) {
            throw new IllegalArgumentException(
                "That link carries a user name; a share link does not.");
        }

        // An empty path becomes "/".
        String path = (uri.getRawPath() == null || uri.getRawPath().isEmpty())
            ? "/" : uri.getRawPath();
        String query = uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery();

        String frag = uri.getRawFragment() == null ? "" : uri.getRawFragment();
        // Anything after the first '&' in the fragment is dropped and kept nowhere.
        int amp = frag.indexOf('&');
        String secret = amp >= 0 ? frag.substring(0, amp) : frag;
        if (secret.isEmpty()) {
            throw new IllegalArgumentException("That link carries no key (the part after #).");
        }
        // 43 characters carry 258 bits and the key is 256: the last
        // character's two low bits must be zero.
        if (!SECRET.matcher(secret).matches() || (B64URL.indexOf(secret.charAt(42)) & 3) != 0) {
            throw new IllegalArgumentException(
                "The key in that link is not a share key (43 characters after #).");
        }

        int port = uri.getPort();
        String origin = scheme + "://" + host
            + ((port >= 0 && port != defaultPort(scheme)) ? ":" + port : "");

        // The base has no fragment, so the record in BoardStore never holds the key.
        return new ShareLink(origin, origin + path + query, secret);
    }

    /// The port a scheme implies, left out of [origin] when the link names it.
    private static int defaultPort(String scheme) {
        // Only https and loopback http get this far.
        return scheme.equals("https") ? 443 : 80;
    }

    /// Never the secret.
    @Override
    public String toString() {
        return "ShareLink(" + origin + ", secret hidden)";
    }
}
