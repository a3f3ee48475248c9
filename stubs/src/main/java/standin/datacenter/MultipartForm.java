// Part of the data-center stand-in (see DataCenterStandIn): splits a multipart/form-data body into
// its text fields and its file parts.
package standin.datacenter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class MultipartForm {

    private static final Pattern BOUNDARY = Pattern.compile("boundary=(\"([^\"]*)\"|[^;\\s]+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern NAME = Pattern.compile("\\bname=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
    private static final Pattern FILENAME = Pattern.compile("\\bfilename=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);

    final Map<String, String> fields = new LinkedHashMap<>();
    final Map<String, byte[]> files = new LinkedHashMap<>();
    final Map<String, String> fileNames = new LinkedHashMap<>();

    MultipartForm(String contentType, byte[] body) throws IOException {
        Matcher boundaryMatcher = contentType == null ? null : BOUNDARY.matcher(contentType);
        if (boundaryMatcher == null || !contentType.toLowerCase().startsWith("multipart/") || !boundaryMatcher.find()) {
            throw new IOException("Not a multipart body: " + contentType);
        }
        String boundary = boundaryMatcher.group(2) != null ? boundaryMatcher.group(2) : boundaryMatcher.group(1);
        // With a CR LF put in front, every delimiter (the first one too) reads CR LF "--" boundary.
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);

        int position = indexOf(data, delimiter, 0);
        if (position < 0) {
            throw new IOException("No boundary in the body");
        }
        byte[] lineEnd = "\r\n".getBytes(StandardCharsets.ISO_8859_1);
        byte[] headersEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        while (true) {
            int afterDelimiter = position + delimiter.length;
            if (afterDelimiter + 1 < data.length && data[afterDelimiter] == '-' && data[afterDelimiter + 1] == '-') {
                return; // closing delimiter
            }
            int eol = indexOf(data, lineEnd, afterDelimiter);
            int next = eol < 0 ? -1 : indexOf(data, delimiter, eol + 2);
            if (next < 0) {
                throw new IOException("Unterminated multipart body");
            }
            byte[] part = Arrays.copyOfRange(data, eol + 2, next);
            int separator = indexOf(part, headersEnd, 0);
            if (part.length >= 2 && part[0] == '\r' && part[1] == '\n') {
                addPart("", Arrays.copyOfRange(part, 2, part.length));
            } else if (separator < 0) {
                addPart(new String(part, StandardCharsets.UTF_8), new byte[0]);
            } else {
                addPart(new String(part, 0, separator, StandardCharsets.UTF_8), Arrays.copyOfRange(part, separator + 4, part.length));
            }
            position = next;
        }
    }

    private void addPart(String partHeaders, byte[] content) {
        String disposition = "";
        for (String line : partHeaders.split("\r\n")) {
            if (line.toLowerCase().startsWith("content-disposition:")) {
                disposition = line;
            }
        }
        Matcher name = NAME.matcher(disposition);
        if (!name.find()) {
            return;
        }
        Matcher fileName = FILENAME.matcher(disposition);
        if (fileName.find()) {
            files.put(name.group(1), content);
            fileNames.put(name.group(1), fileName.group(1));
        } else {
            fields.put(name.group(1), new String(content, StandardCharsets.UTF_8));
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
