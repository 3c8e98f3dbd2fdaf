/*
 * Holds the upgrade answer in a single data field, whose Update carries the offer's six values,
 * each behind a plain getter and setter that fastjson's bean mapping uses to fill it.
 */
package com.transsion.magazineservice.wallpaper.bean;

/**
 * The upgrade server's answer (parsed with fastjson):
 * {"data":{"dataVersion","title","versionCode","size","pictureUrl","details"}}.
 */
public class UpdateBean {
    /**
     * Null when the answer has no data object, so callers must check it before reading any offer
     * value.
     */
    private Update data;

    public Update getData() {
        return data;
    }

    public void setData(Update data) {
        this.data = data;
    }

    /** One update offer; dataVersion changes whenever the server's offer does. */
    public static class Update {
        private String dataVersion;
        private String title;
        /**
         * The only primitive here: a missing versionCode reads as 0, while the String fields stay
         * null; size is kept as text, not a number.
         */
        private int versionCode;
        private String size;
        private String pictureUrl;
        private String details;

        public String getDataVersion() {
            return dataVersion;
        }

        public void setDataVersion(String dataVersion) {
            this.dataVersion = dataVersion;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public int getVersionCode() {
            return versionCode;
        }

        public void setVersionCode(int versionCode) {
            this.versionCode = versionCode;
        }

        public String getSize() {
            return size;
        }

        public void setSize(String size) {
            this.size = size;
        }

        public String getPictureUrl() {
            return pictureUrl;
        }

        public void setPictureUrl(String pictureUrl) {
            this.pictureUrl = pictureUrl;
        }

        public String getDetails() {
            return details;
        }

        public void setDetails(String details) {
            this.details = details;
        }
    }
}
