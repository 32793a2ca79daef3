/*
 * Static helpers that talk HTTPS to a REST service for event video archives. They share two
 * mutable statics: BASE_URI, which every archive URL is built from, and J_SESSION_ID, which
 * postRequest fills from a response's Set-Cookie header and which every later request sends back
 * as a JSESSIONID cookie. BASE_URI must therefore be set, and postRequest must succeed, before the
 * archive calls can authenticate. The network methods block their caller and report through the
 * listener interfaces declared at the bottom, not through return values. Failures are printed and
 * turned into null or false results.
 */
package android.securenet.com.snvideo.data;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class HttpUtil
{

    /**
     * Starts empty; in this class only postRequest assigns it, and the other requests read it.
     */
    public static String J_SESSION_ID = "";
    /**
     * Prefix of every archive URL built here; postRequest does not use it and takes a full URL
     * instead.
     */
    public static String BASE_URI = "";

    private static final String TAG = HttpUtil.class.getSimpleName();

    /**
     * Only static members are used, so no instances are made.
     */
    private HttpUtil()
    {

    }


    public static void postRequest(String postUrl)
    {

        try
        {
            URL url = new URL(postUrl);
            // The cast assumes an https URL; an http one gives a ClassCastException, which the
            // catch below prints.
            HttpsURLConnection conn = (HttpsURLConnection)url.openConnection();
            conn.setDoInput(true);
            // Setting doOutput makes HttpURLConnection send the request as a POST, even though no
            // body is written.
            conn.setDoOutput(true);
            conn.connect();
            if(conn.getResponseCode() == HttpsURLConnection.HTTP_OK)
            {
                Map<String, List<String>> map = conn.getHeaderFields();
                // Only the first Set-Cookie value is read. A 200 response without that header
                // makes get return null, and the resulting NullPointerException lands in the
                // catch, leaving J_SESSION_ID unchanged.
                String cookie = map.get("Set-Cookie").get(0);
                // JSESSIONID=<session id>; Path=/rest/api; Secure; HttpOnly
                String[] cookies = cookie.split("\\ ");
                // Worked example: "JSESSIONID=abc; Path=/rest/api; Secure; HttpOnly" splits on
                // spaces into "JSESSIONID=abc;", then on '=' into "JSESSIONID" and "abc;", and
                // removing ';' leaves "abc".
                String[] jSessionPart = cookies[0].split("=");
                jSessionPart[1] = jSessionPart[1].replace(";","");
                J_SESSION_ID = jSessionPart[1];

            }
            conn.disconnect();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

    }


    /**
     * Assembles an array of these EventRemoteRecording items
     * @param cameraUid Unique id of the camera whose archive we are obtaining
     * @param listener called when the items are ready or if an error has occurred
     */
    public static void getVideoArchive(String cameraUid, OnVideoItemReceived listener)
    {
        try
        {
            // Blocks the calling thread. The listener gets null on a non-200 response and when an
            // exception is thrown, for example by bad JSON.
            URL url = new URL(BASE_URI + "/rest/api/v2.0/cp/videoArchives");

            HttpsURLConnection conn = (HttpsURLConnection)url.openConnection();
            conn.setDoInput(true);
            conn.setRequestMethod("GET");
            conn.addRequestProperty("Cookie", "JSESSIONID=" + J_SESSION_ID);
            conn.connect();

            if(conn.getResponseCode() == HttpsURLConnection.HTTP_OK) {

                InputStream is = conn.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(is));

                String inputLine;
                StringBuilder builder = new StringBuilder();
                // Lines are joined without their line breaks, which the JSON parser does not need.
                while( (inputLine = br.readLine()) != null) {
                    builder.append(inputLine);
                }

                JSONObject jRoot = new JSONObject(builder.toString());
                LinkedList<EventRemoteRecording> remoteRecordings = new LinkedList<>();
                // The body must be an object with a "result" array. A missing key, or a missing
                // field in any item, throws JSONException, which reaches the catch and reports
                // null.
                JSONArray jItems = jRoot.getJSONArray("result");
                JSONObject jItem;

                // The default locale supplies the weekday and month names, and the zone name comes
                // from the default time zone.
                SimpleDateFormat sdf = new SimpleDateFormat("EEEE, MMMM d, y, h:mm:ss a z", Locale.getDefault());
                Calendar calendar = Calendar.getInstance();

                // Walks the array from the end, so the list comes out in reverse of the server's
                // order; with three items the list holds items 2, 1, 0.
                for(int i = jItems.length() - 1; i >= 0 ; --i) {
                    // Each item we loop through should be a file archive item
                    jItem = jItems.getJSONObject(i);
                    EventRemoteRecording item = new EventRemoteRecording();
                    item.mId = jItem.getInt("id");
                    item.mAccountDvrId = jItem.getInt("accountDvrId");
                    // date is epoch milliseconds; the shared Calendar is reset for each item and
                    // only serves to turn that value into a Date.
                    item.mDateInMillis = jItem.getLong("date");
                    calendar.setTimeInMillis(item.mDateInMillis);
                    item.mDate = calendar.getTime();
                    item.mDateStr = sdf.format(item.mDate);
                    item.mAccountId = jItem.getInt("accountId");
                    item.mType = jItem.getString("type");
                    item.mDescription = jItem.getString("description");
                    item.mVerbalDescription = jItem.getString("verbalDescription");
                    remoteRecordings.add(item);
                }
                // The listener runs on this thread before the reader is closed. An empty result
                // array gives it an empty list, not null.
                if(listener != null) {
                    listener.onVideoItemsReady(remoteRecordings);
                }
                br.close();
                conn.disconnect();
            }
            else {
                // request failed, report failure to interested party waiting for video items
                if(listener != null) {
                    listener.onVideoItemsReady(null);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            if(listener != null) {
                listener.onVideoItemsReady(null);
            }
        }
    }


    /**
     * Builds an archive recording holding the file URL of the given remote recording item
     * @param eventItemId The id of the remote recording item
     * @param listener Called with the assembled archive recording
     */
    public static void getVideoArchiveFileList(final int eventItemId, final  OnVideoArchiveItemReceived listener)
    {
        try {
            EventArchiveRecording eventArchiveRecording = new EventArchiveRecording();

            // No request is made here. The archive holds a single URL, the same file endpoint that
            // downloadEventItem fetches; for example, id 42 gives BASE_URI +
            // "/rest/api/v2.1/cp/videoArchive/42/file".
            eventArchiveRecording.mItems.add(String.format(Locale.getDefault(), BASE_URI + "/rest/api/v2.1/cp/videoArchive/%d/file", eventItemId));


            if(listener != null) {
                listener.onArchiveItemReceived(eventArchiveRecording);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    public static void deleteEventItem(EventRemoteRecording itemToDelete, OnResultReceivedListener onResultReceivedListener)
    {

        try
        {
            String urlPath = BASE_URI + "/rest/api/v2.0/cp/videoArchive/%d";
            // The item is addressed by its numeric mId under the v2.0 path, while the file
            // download uses v2.1.
            String urlPathToCall = String.format(Locale.getDefault(), urlPath, itemToDelete.mId);


            URL url = new URL(urlPathToCall);

            HttpsURLConnection conn = (HttpsURLConnection)url.openConnection();

            conn.setDoInput(true);

            conn.setRequestMethod("DELETE");

            conn.addRequestProperty("Cookie", "JSESSIONID=" + J_SESSION_ID);

            conn.connect();

            if(onResultReceivedListener != null) {

                // Reports true only for HTTP 200. An exception reports false.
                onResultReceivedListener.onResultReceived(conn.getResponseCode() == HttpsURLConnection.HTTP_OK);

            }

        } catch (Exception e) {
            e.printStackTrace();
            if(onResultReceivedListener != null) {
                onResultReceivedListener.onResultReceived(false);
            }
        }
    }



    public static void downloadEventItem(EventRemoteRecording recording, String destinationPath, HttpUtil.OnChunkWriteListener listener)
    {
        try {

            // This is the same file endpoint that getVideoArchiveFileList hands out.
            String urlPath = BASE_URI + "/rest/api/v2.1/cp/videoArchive/%d/file";
            String urlPathToCall = String.format(Locale.getDefault(), urlPath, recording.mId);


            URL url = new URL(urlPathToCall);

            HttpsURLConnection conn = (HttpsURLConnection)url.openConnection();

            conn.setDoInput(true);
            conn.setRequestMethod("GET");
            conn.addRequestProperty("Cookie", "JSESSIONID=" + J_SESSION_ID);
            conn.connect();


            if(conn.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                InputStream is = conn.getInputStream();
                // FileOutputStream creates or truncates the file at destinationPath.
                OutputStream os = new FileOutputStream(destinationPath);

                byte[] buffer = new byte[4096];
                int c;
                long totalRead = 0;
                // The Content-Length header value is the denominator for the percentage below.
                long fileLen = conn.getContentLength();
                while( (c = is.read(buffer)) != -1) {
                    totalRead += c;
                    os.write(buffer, 0, c);
                    // Flushing each chunk keeps the file on disk in step with the progress being
                    // reported.
                    os.flush();
                    if(listener != null) {

                        // Computed in long math, so totalRead * 100 cannot overflow int for large
                        // files. With a 10000-byte file, a first 4096-byte chunk reports 40 and
                        // the last chunk reports 100.
                        listener.onUpdate((int)((totalRead * 100) / fileLen));
                    }
                }

                is.close();
                os.close();

                if(listener != null) {
                    // Only reached on the 200 branch, so this reports true once the stream has
                    // been fully copied.
                    listener.onResultReceived(conn.getResponseCode() == HttpsURLConnection.HTTP_OK);

                }
            }
            else {
                if(listener!= null) {
                    listener.onResultReceived(false);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            // A failed download reports false and leaves no partial file.
            new File(destinationPath).delete();
            if(listener != null) {
                listener.onResultReceived(false);
            }
        }
    }




    /**
     * Receives the parsed list, or null on any failure.
     */
    public interface OnVideoItemReceived
    {
        void onVideoItemsReady(List<EventRemoteRecording> videoItems);
    }

    public interface OnVideoArchiveItemReceived
    {
        void onArchiveItemReceived(EventArchiveRecording archiveItem);
    }


    public interface OnResultReceivedListener
    {
        void onResultReceived(boolean isSuccessful);
    }


    public interface ChunkWriterDelegate
    {
        void update(int progressUpdate);
    }

    /**
     * A single object gets both the per-chunk percentages through onUpdate and the final outcome
     * through the inherited onResultReceived.
     */
    public interface OnChunkWriteListener extends OnResultReceivedListener
    {
        void onUpdate(int progressUpdate);
    }


}
