package ag.advertising;

import ag.a24h.api.Message;
import ag.a24h.api.models.AdLinks;
import ag.advertising.models.XMLVastModels;
import ag.advertising.models.XmlData;

import android.util.Log;
import android.util.Xml;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import cz.msebera.android.httpclient.Header;

/**
 * Loads a VAST document from an ad tag URL and parses it with the platform's XmlPullParser.
 * Wrapper ads are replaced by the ads of the VAST they point to (up to MAX_WRAPPERS deep), with
 * the wrapper's tracking added. onLoad gets null when the answer is no VAST document; an HTTP
 * failure goes to onError with its status (0 when no answer came).
 */
public class VastLoader {
    private static final String TAG = VastLoader.class.getSimpleName();

    /**
     * Wrapper chain limit the VAST spec recommends.
     */
    private static final int MAX_WRAPPERS = 5;
    private static final int TIME_OUT = 10000;

    private static VastLoader instance;

    public interface LoadVast {
        void onLoad(XmlData xmlData);

        void onError(int code, Message error);
    }

    private interface Loaded {
        void onLoad(XmlData xmlData);
    }

    public static VastLoader getInstance() {
        if (instance == null)
            instance = new VastLoader();
        return instance;
    }

    public void load(String url, final LoadVast loader) {
        get(url, loader, data -> {
            if (data == null) {
                loader.onLoad(null);
                return;
            }
            resolve(data.getAds(), 0, new ArrayList<>(), 0, ads -> loader.onLoad(new XmlData(data.version, ads)));
        });
    }

    private interface Resolved {
        void onResolved(XMLVastModels.Ad[] ads);
    }

    /**
     * Walks the ads from index on: inline ads are kept, wrapper ads are replaced by the ads
     * they wrap. A wrapper whose VAST can't be had gives no ad.
     */
    private void resolve(final XMLVastModels.Ad[] ads, final int index, final ArrayList<XMLVastModels.Ad> out, final int depth, final Resolved done) {
        if (index >= ads.length) {
            done.onResolved(out.toArray(new XMLVastModels.Ad[0]));
            return;
        }
        final XMLVastModels.Ad ad = ads[index];
        if (ad.wrapperUrl == null) {
            out.add(ad);
            resolve(ads, index + 1, out, depth, done);
            return;
        }
        if (depth >= MAX_WRAPPERS) {
            Log.i(TAG, "wrapper limit: " + ad.wrapperUrl);
            resolve(ads, index + 1, out, depth, done);
            return;
        }
        LoadVast skip = new LoadVast() {
            @Override
            public void onLoad(XmlData xmlData) {
                resolve(ads, index + 1, out, depth, done);
            }

            @Override
            public void onError(int code, Message error) {
                Log.i(TAG, "wrapper error: " + code + " " + ad.wrapperUrl);
                resolve(ads, index + 1, out, depth, done);
            }
        };
        get(ad.wrapperUrl, skip, data -> {
            if (data == null) {
                resolve(ads, index + 1, out, depth, done);
                return;
            }
            resolve(data.getAds(), 0, new ArrayList<>(), depth + 1, wrapped -> {
                for (XMLVastModels.Ad inner : wrapped) {
                    inner.addWrapper(ad);
                    out.add(inner);
                }
                resolve(ads, index + 1, out, depth, done);
            });
        });
    }

    private void get(final String url, final LoadVast loader, final Loaded loaded) {
        Log.i(TAG, "load: " + url);
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(TIME_OUT);
        client.setEnableRedirects(true, true, true);
        client.get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String xml = responseBody == null ? "" : new String(responseBody, StandardCharsets.UTF_8);
                if (AdLinks.logVast())
                    Log.i(TAG, "vast: " + xml);
                XmlData data = null;
                try {
                    data = parse(xml);
                } catch (XmlPullParserException | IOException e) {
                    Log.i(TAG, "parse: " + e.getMessage());
                }
                loaded.onLoad(data);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Log.i(TAG, "error: " + statusCode + " " + url + " " + (error == null ? "" : error.getMessage()));
                loader.onError(statusCode, new Message(error == null ? "HTTP " + statusCode : error.getMessage()));
            }
        });
    }

    /**
     * The VAST document in xml, or null when xml is not one.
     */
    public static XmlData parse(String xml) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(new StringReader(xml));

        String version = null;
        boolean vast = false;
        ArrayList<XMLVastModels.Ad> ads = new ArrayList<>();
        XMLVastModels.Ad ad = null;
        XMLVastModels.Linear linear = null;
        XMLVastModels.Tracking tracking = null;
        XMLVastModels.MediaFile mediaFile = null;

        int event = parser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                String tag = parser.getName();
                switch (tag) {
                    case "VAST":
                        vast = true;
                        version = parser.getAttributeValue(null, "version");
                        break;
                    case "Ad":
                        ad = new XMLVastModels.Ad();
                        ad.id = parser.getAttributeValue(null, "id");
                        ad.sequence = toInt(parser.getAttributeValue(null, "sequence"));
                        break;
                    case "AdSystem":
                        if (ad != null) ad.adSystem = text(parser);
                        break;
                    case "AdTitle":
                        if (ad != null) ad.adTitle = text(parser);
                        break;
                    case "Impression":
                        if (ad != null) addUrl(ad.impressions, text(parser));
                        break;
                    case "Error":
                        if (ad != null) addUrl(ad.errors, text(parser));
                        break;
                    case "VASTAdTagURI":
                        if (ad != null) ad.wrapperUrl = text(parser);
                        break;
                    case "Linear":
                        linear = new XMLVastModels.Linear();
                        linear.skipOffset = parser.getAttributeValue(null, "skipoffset");
                        if (ad != null) ad.linears.add(linear);
                        break;
                    case "Duration":
                        if (linear != null) linear.duration = text(parser);
                        break;
                    case "Tracking":
                        tracking = new XMLVastModels.Tracking();
                        tracking.event = parser.getAttributeValue(null, "event");
                        tracking.offset = parser.getAttributeValue(null, "offset");
                        tracking.url = text(parser);
                        if (linear != null && tracking.url != null) linear.trackingEvents.add(tracking);
                        break;
                    case "ClickThrough":
                        if (linear != null) linear.clickThrough = text(parser);
                        break;
                    case "ClickTracking":
                        if (linear != null) addUrl(linear.clickTracking, text(parser));
                        break;
                    case "MediaFile":
                        mediaFile = new XMLVastModels.MediaFile();
                        mediaFile.id = parser.getAttributeValue(null, "id");
                        mediaFile.delivery = parser.getAttributeValue(null, "delivery");
                        mediaFile.type = parser.getAttributeValue(null, "type");
                        mediaFile.width = toInt(parser.getAttributeValue(null, "width"));
                        mediaFile.height = toInt(parser.getAttributeValue(null, "height"));
                        mediaFile.bitrate = toInt(parser.getAttributeValue(null, "bitrate"));
                        mediaFile.url = text(parser);
                        if (linear != null && mediaFile.url != null) linear.mediaFiles.add(mediaFile);
                        break;
                }
            } else if (event == XmlPullParser.END_TAG) {
                switch (parser.getName()) {
                    case "Ad":
                        if (ad != null) ads.add(ad);
                        ad = null;
                        break;
                    case "Linear":
                        linear = null;
                        break;
                }
            }
            event = parser.next();
        }
        if (!vast)
            return null;
        return new XmlData(version, ads.toArray(new XMLVastModels.Ad[0]));
    }

    /**
     * The element's text (CDATA included), trimmed; null when empty. Leaves the parser on the
     * element's end tag.
     */
    private static String text(XmlPullParser parser) throws XmlPullParserException, IOException {
        StringBuilder sb = new StringBuilder();
        int depth = 1;
        while (depth > 0) {
            int event = parser.next();
            if (event == XmlPullParser.TEXT || event == XmlPullParser.CDSECT)
                sb.append(parser.getText());
            else if (event == XmlPullParser.START_TAG)
                depth++;
            else if (event == XmlPullParser.END_TAG)
                depth--;
            else if (event == XmlPullParser.END_DOCUMENT)
                break;
        }
        String s = sb.toString().trim();
        return s.isEmpty() ? null : s;
    }

    private static void addUrl(ArrayList<String> list, String url) {
        if (url != null)
            list.add(url);
    }

    private static int toInt(String value) {
        if (value == null)
            return 0;
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
