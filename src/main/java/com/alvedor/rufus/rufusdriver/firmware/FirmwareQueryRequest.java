/*
 * Describes one firmware server query for FirmwareQueryTask: which JSON list to fetch (branch
 * names or updates) and the URL to fetch it from. The URL is set separately after construction.
 */
package com.alvedor.rufus.rufusdriver.firmware;

import java.net.URL;

public class FirmwareQueryRequest {

    private QUERY_TYPE queryType_;
    private URL queryFrom_;

    public enum QUERY_TYPE {
        QUERY_BRANCHES,
        QUERY_UPDATES
    };

    public FirmwareQueryRequest(QUERY_TYPE queryType) {
        queryType_ = queryType;
    }

    public QUERY_TYPE getQueryType() {
        return queryType_;
    }

    public void setQueryType(QUERY_TYPE queryType) {
        this.queryType_ = queryType;
    }

    public URL getQueryFrom() {
        return queryFrom_;
    }

    public void setQueryFrom(URL queryFrom) {
        this.queryFrom_ = queryFrom;
    }
}
