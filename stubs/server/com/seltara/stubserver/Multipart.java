/*
 * Part of the park backend stand-in: a minimal multipart/form-data reader for the picture upload
 * and the repair form.
 */
package com.seltara.stubserver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class Multipart {

    static class Part {
        /**
         * A part with no Content-Type header keeps application/octet-stream here, while RFC 7578
         * gives such a part the default text/plain.
         */
        String name, type = "application/octet-stream";
        boolean file;
        byte[] data;
    }

    static List<Part> parts(StubServer.Req r) {
        List<Part> parts = new ArrayList<Part>();
        String ct = r.contentType == null ? "" : r.contentType;
        int i = ct.indexOf("boundary=");
        if (i < 0) {
            return parts;
        }
        String boundary = ct.substring(i + 9).split(";")[0].replace("\"", "").trim();
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        // Delimiters are matched as the bare "--" plus boundary bytes, without the CRLF that RFC
        // 2046 puts before each delimiter line.
        int pos = indexOf(r.body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length + 2;
            int next = indexOf(r.body, delim, start);
            int headEnd = next < 0 ? -1 : indexOf(r.body, blank, start);
            if (headEnd < 0 || headEnd > next) {
                break;
            }
            Part p = new Part();
            for (String line : new String(r.body, start, headEnd - start, StandardCharsets.UTF_8).split("\r\n")) {
                String low = line.toLowerCase(Locale.ROOT);
                if (low.startsWith("content-disposition:")) {
                    int n = line.indexOf("name=\"");
                    p.name = n < 0 ? "" : line.substring(n + 6, line.indexOf('"', n + 6));
                    p.file = low.contains("filename=");
                } else if (low.startsWith("content-type:")) {
                    p.type = line.substring(13).trim();
                }
            }
            int from = headEnd + 4, to = Math.max(from, next - 2);
            p.data = new byte[to - from];
            System.arraycopy(r.body, from, p.data, 0, p.data.length);
            parts.add(p);
            pos = next;
        }
        return parts;
    }

    static Map<String, String> fields(StubServer.Req r) {
        Map<String, String> m = new HashMap<String, String>();
        for (Part p : parts(r)) {
            if (!p.file) {
                m.put(p.name, new String(p.data, StandardCharsets.UTF_8));
            }
        }
        return m;
    }

    static Part file(StubServer.Req r, String name) {
        for (Part p : parts(r)) {
            if (p.name.equals(name) && p.data.length > 0) {
                return p;
            }
        }
        return null;
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(0, from); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) {
                if (a[i + j] != b[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
