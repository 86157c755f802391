/*
 * Bean for one feed_channel row, filled by ArticleDAO.getFeedChannels through column-name mapping.
 * feed_id, item_id, type, channel_id and sub_channel_id each land in the field of the matching
 * name.
 */
package com.dalbevik.search.extra.domain;

public class FeedChannel {
    private Long feedId;
    private Long itemId;
    private Long channelId;
    private Long subChannelId;
    /**
     * Integer, so a NULL type column stays null instead of 0.
     */
    private Integer type;

    public Long getFeedId() {
        return feedId;
    }

    public void setFeedId(Long feedId) {
        this.feedId = feedId;
    }

    public Long getItemId() {
        return itemId;
    }

    public void setItemId(Long itemId) {
        this.itemId = itemId;
    }

    public Long getChannelId() {
        return channelId;
    }

    public void setChannelId(Long channelId) {
        this.channelId = channelId;
    }

    public Long getSubChannelId() {
        return subChannelId;
    }

    public void setSubChannelId(Long subChannelId) {
        this.subChannelId = subChannelId;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }
}
