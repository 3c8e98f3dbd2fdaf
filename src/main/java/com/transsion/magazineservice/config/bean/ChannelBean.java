/*
 * Holds one channel's id, title and picture, plus the user's selection flag. The map-entry
 * constructor fills the first three from a parsed reply, and isValid decides whether the channel
 * can be used. The selection flag is changed only through setSelect.
 */
package com.transsion.magazineservice.config.bean;

import android.text.TextUtils;

import java.util.Map;
import java.util.Set;

/** A channel (topic) a source offers: its id, title and picture, and whether the user chose it. */
public class ChannelBean {
    private String id;
    private String title;
    private String imgUrl;
    /**
     * Starts false, and neither constructor sets it, so a freshly parsed channel stays unselected
     * until setSelect is called.
     */
    private boolean select;

    public ChannelBean() {
    }

    /** From the fields a channel reply maps to (id, title, imgUrl). */
    public ChannelBean(Set<Map.Entry<String, Object>> fields) {
        for (Map.Entry<String, Object> field : fields) {
            // Non-string values become text, so a numeric id 42 becomes "42". A null value stays
            // null rather than turning into the text "null" that String.valueOf would give.
            String value = field.getValue() == null ? null : String.valueOf(field.getValue());
            switch (field.getKey()) {
                case "id":
                    id = value;
                    break;
                case "title":
                    title = value;
                    break;
                case "imgUrl":
                    imgUrl = value;
                    break;
                // Unknown keys are ignored, and a repeated key keeps the last value in iteration
                // order.
                default:
                    break;
            }
        }
    }

    public boolean isValid() {
        // Id and title must both be non-null and non-empty; the picture is optional.
        return !TextUtils.isEmpty(id) && !TextUtils.isEmpty(title);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }
}
