/*
 * Event record for a music-service action: the common header from BaseEventBean plus a data object
 * naming the service, page and music, all fixed at construction.
 */
package com.zentalia.statistics.bean;

public class EventMusicServiceBean extends BaseEventBean {

    private MusicServiceData data;

    /**
     * The constructor builds data itself, so data is never null once construction ends.
     */
    public EventMusicServiceBean(int formatVersion,String uuid,String origin,String action, String currentTime,String serviceName,String page,String music){
        super(formatVersion,uuid,origin,action,currentTime);

        data = new MusicServiceData(serviceName,page,music);
    }

    public MusicServiceData getData() {
        return data;
    }

    /**
     * Non-static inner class, so each instance keeps a reference to its enclosing event bean.
     */
    public class MusicServiceData{
        private String serviceName;
        private String page;
        private String music;

        public MusicServiceData(String serviceName,String page,String music){
            this.serviceName = serviceName;
            this.page = page;
            this.music = music;
        }

        public String getMusic() {
            return music;
        }

        public String getPage() {
            return page;
        }

        public String getServiceName() {
            return serviceName;
        }
    }
}
