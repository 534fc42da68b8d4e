package firmware;

import java.net.URL;

/**
 * One server query: which JSON answer to parse and where to fetch it. The URL is null when no
 * server session is known (not logged in online).
 */
public class FirmwareQuery {

    enum Type {
        BRANCHES,
        UPDATES
    }

    private final Type type_;
    private final URL url_;

    FirmwareQuery(Type type, URL url) {
        type_ = type;
        url_ = url;
    }

    Type getType() {
        return type_;
    }

    URL getUrl() {
        return url_;
    }
}
