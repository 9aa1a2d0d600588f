package ag.advertising.models;

/**
 * A loaded VAST document: its version and its ads, in document order.
 */
public class XmlData {
    public String version;
    private XMLVastModels.Ad[] ads;

    public XmlData(String version, XMLVastModels.Ad[] ads) {
        this.version = version;
        this.ads = ads == null ? new XMLVastModels.Ad[0] : ads;
    }

    public XMLVastModels.Ad[] getAds() {
        return ads;
    }
}
