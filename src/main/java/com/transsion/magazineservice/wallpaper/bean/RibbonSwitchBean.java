/*
 * Bean of the scale reply: a status and a Data holding two int flags, matched and cctMatched, read
 * and written only through plain getters and setters.
 */
package com.transsion.magazineservice.wallpaper.bean;

/** The scale reply: whether this device gets the ribbon (matched) and the web landing page (cctMatched). */
public class RibbonSwitchBean {
    private int status;
    private Data data;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public static class Data {
        /**
         * Ints, so a flag the reply omits reads as 0; data itself is null when the reply has no
         * data object.
         */
        private int matched;
        private int cctMatched;

        public int getMatched() {
            return matched;
        }

        public void setMatched(int matched) {
            this.matched = matched;
        }

        public int getCctMatched() {
            return cctMatched;
        }

        public void setCctMatched(int cctMatched) {
            this.cctMatched = cctMatched;
        }
    }
}
