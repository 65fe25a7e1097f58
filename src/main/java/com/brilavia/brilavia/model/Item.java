package com.brilavia.brilavia.model;

import java.io.Serializable;

/**
 * One app of a category, as the store screen hands it over in the "items" extra.
 */
public class Item implements Serializable {
    private String id;
    private String name;
    private String imge;
    private String base64;
    private String vids;
    private String source;
    private boolean cancel;

    public Item(String id, String name, String imge, String base64, String vids, String source) {
        this.id = id;
        this.name = name;
        this.imge = imge;
        this.base64 = base64;
        this.vids = vids;
        this.source = source;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    // logo url
    public String getImge() {
        return imge;
    }

    // description, html encoded in base64
    public String getBase64() {
        return base64;
    }

    // youtube video id, empty when the app has none
    public String getVids() {
        return vids;
    }

    // apk url
    public String getSource() {
        return source;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
