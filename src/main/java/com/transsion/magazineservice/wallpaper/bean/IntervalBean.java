/*
 * Bean laid out like the interval reply: a status code beside a DataDTO, which holds the two
 * intervals, the domain white and black lists, the per-source delete lists as DeleteIdListDTO
 * key/value pairs, a version, and the upgrade switch as a String. Every member is a plain getter
 * or setter with no checks, so anything the reply leaves out keeps Java's default.
 */
package com.transsion.magazineservice.wallpaper.bean;

import java.util.List;

/** The interval reply: config intervals in hours, domain lists, wallpapers to delete, version. */
public class IntervalBean {
    /**
     * An int, so an absent status reads as 0.
     */
    private int status;
    /**
     * Null when the reply has no data object, and every other value is reached through it.
     */
    private DataDTO data;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public DataDTO getData() {
        return data;
    }

    public void setData(DataDTO data) {
        this.data = data;
    }

    public static class DataDTO {
        /**
         * A String, not a boolean, so callers must compare its text.
         */
        private String upgradeSwitch;
        /**
         * Boxed Integer, like guideInterval: it stays null when never set, so unboxing it without
         * a check throws NullPointerException.
         */
        private Integer interval;
        private Integer guideInterval;
        /**
         * Each setter stores the list it is given, with no copy; an absent list is null, not
         * empty.
         */
        private List<String> domainWhiteList;
        private List<String> domainBlackList;
        private List<DeleteIdListDTO> deleteIdList;
        private String version;

        public String getUpgradeSwitch() {
            return upgradeSwitch;
        }

        public void setUpgradeSwitch(String upgradeSwitch) {
            this.upgradeSwitch = upgradeSwitch;
        }

        public Integer getInterval() {
            return interval;
        }

        public void setInterval(Integer interval) {
            this.interval = interval;
        }

        public Integer getGuideInterval() {
            return guideInterval;
        }

        public void setGuideInterval(Integer guideInterval) {
            this.guideInterval = guideInterval;
        }

        public List<String> getDomainWhiteList() {
            return domainWhiteList;
        }

        public void setDomainWhiteList(List<String> domainWhiteList) {
            this.domainWhiteList = domainWhiteList;
        }

        public List<String> getDomainBlackList() {
            return domainBlackList;
        }

        public void setDomainBlackList(List<String> domainBlackList) {
            this.domainBlackList = domainBlackList;
        }

        public List<DeleteIdListDTO> getDeleteIdList() {
            return deleteIdList;
        }

        public void setDeleteIdList(List<DeleteIdListDTO> deleteIdList) {
            this.deleteIdList = deleteIdList;
        }

        public String getVersion() {
            return version;
        }

        public void setVersion(String version) {
            this.version = version;
        }

        /** key: a source; value: its wallpaper ids to delete, comma separated. */
        public static class DeleteIdListDTO {
            private String key;
            private String value;

            public String getKey() {
                return key;
            }

            public void setKey(String key) {
                this.key = key;
            }

            public String getValue() {
                return value;
            }

            public void setValue(String value) {
                this.value = value;
            }
        }
    }
}
