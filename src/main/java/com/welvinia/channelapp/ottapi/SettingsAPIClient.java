/*
 * Fetches the channel's settings with one XML request and turns the reply into a read-only
 * SettingsResponse. getSettings builds a query URL from the client's endpoint, a command and an
 * account ID, then runs the request in PromiseFuture.asyncTask. It walks the children of the
 * response element and feeds each recognised tag into a SettingsResponse.Builder. The nested about
 * element goes to parseAboutSettings, which fills an AboutSettings.Builder the same way.
 */
package com.welvinia.channelapp.ottapi;

import com.welvinia.channelapp.ChannelApplication;
import com.welvinia.channelapp.R;
import com.welvinia.channelapp.XmlUtil;
import com.welvinia.channelapp.func.PromiseFuture;

import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

public class SettingsAPIClient {
    /**
     * Shared instance on the channel's legacy API (R.string.baseUrl). Construct a separate client
     * to use another base URL.
     */
    private static final SettingsAPIClient mDefault =
        new SettingsAPIClient(ChannelApplication.getContext().getString(R.string.baseUrl));

    /**
     * Every call returns the same instance. It is created during class initialization, which reads
     * the base URL resource through ChannelApplication.getContext(), so if that throws, the first
     * use of this class fails with ExceptionInInitializerError.
     */
    public static SettingsAPIClient getDefault() {
        return mDefault;
    }

    /**
     * Base URL that every request of this client starts from; it is fixed at construction.
     */
    private final String mEndpoint;

    public SettingsAPIClient(String endpoint) {
        mEndpoint = endpoint;
    }

    /**
     * Fills an AboutSettings from the children of an about element, setting only title, subtitle,
     * description and image. The id setter is never called here, so getID on the result is null.
     * Exceptions from the XmlUtil helpers propagate to the caller.
     */
    private static SettingsResponse.AboutSettings parseAboutSettings(XmlPullParser parser) throws Exception {
        SettingsResponse.AboutSettings.Builder output = new SettingsResponse.AboutSettings.Builder();
        XmlUtil.parseXml(parser, "about", child ->
        {
            // A child with any other name matches no case and leaves the builder unchanged.
            switch (child.getName()) {
                case "title":
                    output.title(XmlUtil.readTextTag(child));
                    break;
                case "subtitle":
                    output.subtitle(XmlUtil.readTextTag(child));
                    break;
                case "description":
                    output.description(XmlUtil.readTextTag(child));
                    break;
                case "image":
                    output.image(XmlUtil.readTextTag(child));
                    break;
            }
        });
        return output.create();
    }

    /**
     * Returns at once; the request and parsing run inside the task given to
     * PromiseFuture.asyncTask, and nothing here catches their exceptions. Example: accountId "42"
     * gives the params cmd=getSettings and AccountID=42, which Util.buildUrl joins onto mEndpoint.
     */
    public PromiseFuture<SettingsResponse> getSettings(String accountId) {
        return PromiseFuture.asyncTask(() ->
        {
            HashMap<String, String> params = new HashMap<>();
            params.put("cmd", "getSettings");
            params.put("AccountID", accountId);
            XmlPullParser parser = Util.makeXmlRequest(Util.buildUrl(mEndpoint, params));
            // The builder starts from an empty SettingsResponse, so each tag the reply omits
            // leaves its field false or null.
            SettingsResponse.Builder output = new SettingsResponse.Builder();
            XmlUtil.parseXml(parser, "response", child ->
            {
                switch (child.getName()) {
                    case "hasSubscriptions":
                        output.hasSubscriptions(XmlUtil.readBooleanTag(child));
                        break;
                    // The value is in the id attribute, not the body, and getAttributeValue does
                    // not advance the parser, so skip is what steps past the element. A missing
                    // attribute gives null.
                    case "inchannelupgrade":
                        output.inChannelUpgradeCode(child.getAttributeValue(null, "id"));
                        XmlUtil.skip(child);
                        break;
                    case "webtv":
                        output.webTVDomain(child.getAttributeValue(null, "domain"));
                        XmlUtil.skip(child);
                        break;
                    case "vasturl":
                        output.vastURL(XmlUtil.readText(child));
                        break;
                    case "about":
                        output.aboutSettings(parseAboutSettings(child));
                        break;
                    case "hasprivacypolicy":
                        output.hasPrivacyPolicy(XmlUtil.readBooleanTag(child));
                        break;
                    case "hastermsofuse":
                        output.hasTermsOfUse(XmlUtil.readBooleanTag(child));
                        break;
                    case "searchEnabled":
                        output.searchEnabled(XmlUtil.readBooleanTag(child));
                        break;
                    case "showvideoviews":
                        output.showVideoViews(XmlUtil.readBooleanTag(child));
                        break;
                    case "showvideodate":
                        output.showVideoDate(XmlUtil.readBooleanTag(child));
                        break;
                    case "disqusshortname":
                        output.disqusShortname(XmlUtil.readTextTag(child));
                        break;
                    case "changeplaybackrate":
                        output.changePlaybackRate(XmlUtil.readBooleanTag(child));
                        break;
                    case "analyticsendpoint":
                        output.analyticsEndpoint(XmlUtil.readTextTag(child));
                        break;
                    case "apiottbaseurl":
                        output.apiOttBaseUrl(XmlUtil.readTextTag(child));
                        break;
                    case "apiauthbaseurl":
                        output.apiAuthBaseUrl(XmlUtil.readTextTag(child));
                        break;
                    case "apistorebaseurl":
                        output.apiStoreBaseUrl(XmlUtil.readTextTag(child));
                        break;
                    case "allowdonations":
                        output.allowDonations(XmlUtil.readBooleanTag(child));
                        break;
                    case "donatebuttontext":
                        output.donateButtonText(XmlUtil.readTextTag(child));
                        break;
                    case "donatemessage":
                        output.donateMessage(XmlUtil.readTextTag(child));
                        break;
                    case "donateterms":
                        output.donateTerms(XmlUtil.readTextTag(child));
                        break;
                    case "stripekey":
                        output.donateStripeKey(XmlUtil.readTextTag(child));
                        break;
                    // Unknown children are skipped whole, so their content is not read as later
                    // siblings.
                    default:
                        XmlUtil.skip(child);
                }
            });
            return output.create();
        });
    }
}
