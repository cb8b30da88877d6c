package com.bradero.ghsdk;

import java.util.List;
import java.util.Map;

/**
 * Result of Util.sendHttpRequest, read by native code: status code (0 when nothing came back),
 * header fields and body. Headers and body are null after a failure.
 */
public class HttpResponse {
    private final int _statusCode;
    private final Map<String, List<String>> _headers;
    private final byte[] _data;

    public HttpResponse(int statusCode, Map<String, List<String>> headers, byte[] data) {
        _statusCode = statusCode;
        _headers = headers;
        _data = data;
    }

    public int getStatusCode() {
        return _statusCode;
    }

    public Map<String, List<String>> getHeaders() {
        return _headers;
    }

    public byte[] getData() {
        return _data;
    }
}
