/*
 * Mutable bean for one article. ArticleDAO fills it by setter name from the article columns. The
 * channel and type fields are not filled by ArticleDAO's queries and stay null unless a caller
 * sets them. Every field is a wrapper type, so a NULL column stays null rather than becoming 0.
 */
package com.dalbevik.search.extra.domain;

public class Article {
    private Long id;
    /**
     * Not among ArticleDAO's selected columns.
     */
    private Long itemId;
    private Long channelId;
    private Long subChannelId;
    private Integer itemType;
    /**
     * Filled from rec_flag.
     */
    private Integer recFlag;
    private String source;
    private String title;
    /**
     * Filled from display_tag. The context test leaves it NULL for most rows and expects keyInfo
     * to then omit it.
     */
    private String displayTag;
    /**
     * May hold HTML. The context test expects keyInfo to carry its text with the tags stripped.
     */
    private String content;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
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

    public Integer getItemType() {
        return itemType;
    }

    public void setItemType(Integer itemType) {
        this.itemType = itemType;
    }

    public Integer getRecFlag() {
        return recFlag;
    }

    public void setRecFlag(Integer recFlag) {
        this.recFlag = recFlag;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDisplayTag() {
        return displayTag;
    }

    public void setDisplayTag(String displayTag) {
        this.displayTag = displayTag;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
