/*
 * Holds one promoted app's nine texts, all set in the constructor with no setters. Only the title,
 * store link, icon name, download text and description have getters.
 */
package com.cyvirex.promolab;

/**
 * One promoted app: its title, its store link (the item's key), its icon name and the texts shown
 * for it.
 */
public class KPPromoItem {
    private String titledialog;
    private String msgdialog;
    private String itemvalue;
    /**
     * A drawable field name looked up by reflection in getDrawableFor. A null or unknown name
     * throws inside that method and yields the launcher icon.
     */
    private String imglink;
    private String bannerlink;
    private String download_text;
    private String desc_text;
    private String rating_text;
    private String tag;

    public KPPromoItem(String titledialog, String msgdialog, String itemvalue, String imglink, String bannerlink,
                       String download_text, String desc_text, String rating_text, String tag) {
        this.titledialog = titledialog;
        this.msgdialog = msgdialog;
        this.itemvalue = itemvalue;
        this.imglink = imglink;
        this.bannerlink = bannerlink;
        this.download_text = download_text;
        this.desc_text = desc_text;
        this.rating_text = rating_text;
        this.tag = tag;
    }

    public String getTitledialog() {
        return titledialog;
    }

    public String getItemvalue() {
        return itemvalue;
    }

    public String getImglink() {
        return imglink;
    }

    public String getDownload_text() {
        return download_text;
    }

    public String getDesc_text() {
        return desc_text;
    }
}
