/*
 * Builds one CheckMobileStatuses SOAP envelope that lists the job ids, POSTs it to the configured
 * URL and pull-parses the reply. It writes each job's status and converted-file URL straight into
 * the FileItems passed in. The caller gets back a count to compare with its list size, and because
 * the items are changed in place it still has to store them. getOutputExtenstion is a separate
 * static helper that works on a FileItem's URL.
 */
package com.cyvetix.xpstoword;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Xml;

import com.crashlytics.android.Crashlytics;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Talks SOAP to the conversion web service, whose address is the conversion_service_url string.
 */
public class SoapHelper {

    private static final String NAMESPACE = "urn:conversion";
    private static final int TIMEOUT_MS = 30000;

    /**
     * Read once per instance from resources. The tests start their server on this URL's port.
     */
    private final String mServiceUrl;

    public SoapHelper(Context context) {
        mServiceUrl = context.getString(R.string.conversion_service_url);
    }

    /**
     * Asks the service for the status of every file in one request, and sets each file's
     * conversion status and converted-file URL from the answer. Returns how many files got a
     * status; on a network or parse error it returns -1, which never equals the list size.
     */
    public int checkMobileStatutes(ArrayList<FileItem> files) {
        StringBuilder request = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + "<CheckMobileStatuses xmlns=\"" + NAMESPACE + "\">");
        // htmlEncode escapes &, <, >, and both quote marks in each id, so no id can break the XML.
        // Two files job1 and job2 give <jobId>job1</jobId><jobId>job2</jobId>; an empty list sends
        // an empty CheckMobileStatuses element.
        for (int i = 0; i < files.size(); i++) {
            request.append("<jobId>").append(TextUtils.htmlEncode(files.get(i).getJobID())).append("</jobId>");
        }
        request.append("</CheckMobileStatuses></soap:Body></soap:Envelope>");

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(mServiceUrl).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            // The header names the operation as the namespace plus the method name.
            connection.setRequestProperty("SOAPAction", NAMESPACE + "/CheckMobileStatuses");
            OutputStream out = connection.getOutputStream();
            out.write(request.toString().getBytes("UTF-8"));
            out.close();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Crashlytics.log("Status check answered HTTP " + connection.getResponseCode());
                return -1;
            }
            InputStream in = connection.getInputStream();
            try {
                // The stream is closed even when parsing throws, and the parse exception then
                // reaches the catch below, which returns -1.
                return readStatuses(in, files);
            } finally {
                in.close();
            }
        } catch (IOException | XmlPullParserException e) {
            Crashlytics.log("Status check failed: " + e);
            return -1;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    // Each <job> of the answer holds <jobId>, <status> and, for a converted file, <url>.
    private int readStatuses(InputStream in, ArrayList<FileItem> files) throws IOException, XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, "UTF-8");
        int count = 0;
        // These per-job values are cleared at each <job> start, so a job without <url> gets ""
        // rather than the previous job's URL.
        String jobId = null;
        String status = null;
        String url = "";
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                if (parser.getName().equals("job")) {
                    jobId = null;
                    status = null;
                    url = "";
                } else if (parser.getName().equals("jobId")) {
                    // nextText reads the element's text and leaves the parser on its end tag.
                    jobId = parser.nextText();
                } else if (parser.getName().equals("status")) {
                    status = parser.nextText();
                } else if (parser.getName().equals("url")) {
                    url = parser.nextText();
                }
            } else if (event == XmlPullParser.END_TAG && parser.getName().equals("job")) {
                // Applied only at </job>, once all of the job's children have been read. An id
                // that is not in the list, or a job with no <status>, changes nothing and is not
                // counted. So when job1 and job2 are asked for and the answer has only job1, the
                // result is 1.
                FileItem file = Utils.findFileItemByJobIdInArray(jobId, files);
                if (file != null && status != null) {
                    file.setConversionStatus(status);
                    file.setUrl(url);
                    count++;
                }
            }
        }
        return count;
    }

    // The converted file's extension, with its dot, e.g. ".docx" for .../files/job1.docx
    public static String getOutputExtenstion(FileItem fileItem) {
        // getLastPathSegment leaves any query string out, so the extension comes from the file
        // name alone.
        String name = Uri.parse(fileItem.getUrl()).getLastPathSegment();
        return name.substring(name.lastIndexOf('.'));
    }
}
